package com.welrenex.android.sdk.system.http.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the API's cookies in the "AnchoCookiePrefs" preferences, one entry per domain and name,
 * so they outlive the process. WelrenexSDK.setBaseUrl clears that file.
 */
public final class PersistentCookieStore {

	private static PersistentCookieStore instance = null;

	private final SharedPreferences prefs;

	private PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences("AnchoCookiePrefs", 0);
	}

	public static synchronized PersistentCookieStore getInstance(Context context) {
		if (instance == null) {
			instance = new PersistentCookieStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Stores a cookie the server at uri set. It belongs to that host unless it names a domain, and
	 * an expired one (Max-Age=0) deletes the stored cookie of that name.
	 */
	public synchronized void add(URI uri, HttpCookie cookie) {
		String domain = cookie.getDomain() != null ? cookie.getDomain() : uri.getHost();
		String key = domain + "|" + cookie.getName();
		if (cookie.hasExpired()) {
			prefs.edit().remove(key).commit();
			return;
		}
		try {
			JSONObject stored = new JSONObject();
			stored.put("name", cookie.getName());
			stored.put("value", cookie.getValue());
			stored.put("domain", domain);
			stored.put("path", cookie.getPath() != null ? cookie.getPath() : "/");
			// -1 marks a session cookie, dropped by removeSessionCookies.
			stored.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
			prefs.edit().putString(key, stored.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The unexpired cookies whose domain and path match uri.
	 */
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		String host = uri.getHost();
		String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				JSONObject stored = new JSONObject((String) entry.getValue());
				long expiry = stored.getLong("expiry");
				if (expiry >= 0 && expiry < System.currentTimeMillis()) {
					prefs.edit().remove(entry.getKey()).commit();
					continue;
				}
				String domain = stored.getString("domain");
				if (host != null && (domain.equalsIgnoreCase(host) || HttpCookie.domainMatches(domain, host))
						&& path.startsWith(stored.getString("path"))) {
					HttpCookie cookie = new HttpCookie(stored.getString("name"), stored.getString("value"));
					cookie.setDomain(domain);
					cookie.setPath(stored.getString("path"));
					cookies.add(cookie);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cookies;
	}

	/**
	 * Drops the cookies that were set without an expiry.
	 */
	public synchronized void removeSessionCookies() {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				if (new JSONObject((String) entry.getValue()).getLong("expiry") < 0) {
					editor.remove(entry.getKey());
				}
			} catch (JSONException e) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}
}
