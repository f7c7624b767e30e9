package com.welrenex.android.sdk.offer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.WelrenexSDK;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;
import com.welrenex.android.sdk.system.http.cookie.PersistentCookieStore;
import com.welrenex.android.sdk.system.receiver.WelreNexReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends the SDK's requests to the API. The cookies the API sets are kept in
 * {@link PersistentCookieStore} and sent back with every later request to the same host.
 * It also schedules the repeating alarm that pulls offers.
 */
public class ApiClient {

	private Context context;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * GET request. A body that is not a JSON object reads as an empty one.
	 */
	public final ApiResponse get(String url) throws IOException, JSONException {
		return send("GET", url);
	}

	/**
	 * PUT request without a body. A network failure comes back as an APIException.
	 */
	public final ApiResponse put(String url) throws APIException {
		try {
			return send("PUT", url);
		} catch (IOException e) {
			throw new APIException(e);
		}
	}

	private ApiResponse send(String method, String url) throws IOException {
		PersistentCookieStore cookieStore = PersistentCookieStore.getInstance(context);
		URL target = new URL(url);
		URI uri;
		try {
			uri = target.toURI();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		connection.setRequestMethod(method);
		StringBuilder cookies = new StringBuilder();
		for (HttpCookie cookie : cookieStore.get(uri)) {
			cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
		}
		if (cookies.length() > 0) {
			connection.setRequestProperty("Cookie", cookies.toString());
		}
		try {
			int statusCode = connection.getResponseCode();
			// Header names are case-insensitive.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						for (HttpCookie cookie : HttpCookie.parse(value)) {
							cookieStore.add(uri, cookie);
						}
					}
				}
			}
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new ApiResponse(statusCode, body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Sets the repeating alarm that sends SET_BROADCAST_REPEATING to WelreNexReceiver every
	 * WelrenexSDK.getCheckFrequency() milliseconds, first at once. It replaces any earlier one.
	 *
	 * @param boot true when the alarm is set again after the device rebooted
	 */
	public static void startAlarm(Context context, boolean boot) {
		Intent intent = new Intent(context, WelreNexReceiver.class);
		intent.setAction("SET_BROADCAST_REPEATING");
		intent.putExtra("boot", boot);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long frequency = WelrenexSDK.getCheckFrequency();
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), frequency, pendingIntent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, WelreNexReceiver.class);
		intent.setAction("SET_BROADCAST_REPEATING");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
