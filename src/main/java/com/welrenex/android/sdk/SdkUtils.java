/*
 * Gathers the SDK's identity and configuration. The app id and access token come from preferences
 * first, then manifest meta-data. Properties come from a bundled file, and a per-install random
 * user id is kept in app storage. The app's category info is fetched from the server. Most lookups
 * turn failure into "NotAvailable" instead of throwing, but getCategoryInfo lets I/O and JSON
 * errors reach its caller.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class SdkUtils {
	private SdkUtils() {
	}

	/**
	 * Attempt to retrieve the Application ID from the preferences, and if not,
	 * from the Android Manifest meta-data section.
	 */
	static String getAppId(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		// -1 doubles as "not stored", so a stored value of -1 also falls through to the manifest
		// lookup.
		int appId = -1;

		try {
			appId = prefs.getInt("ANCHO_PREFS_SECRET_APP_ID", -1);
		} catch (final Exception e) {
			// Leave appId equal to -1
		}

		if (-1 == appId) {
			try {
				final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 for a missing key, so a manifest without application-id
				// yields "0"; a null metaData throws and lands in the catch.
				appId = ai.metaData.getInt("application-id");
			} catch (final Exception e) {
				return "NotAvailable";
			}

			return String.valueOf(appId);

		} else {
			return String.valueOf(appId);
		}
	}

	/**
	 * Attemp to retrieve the Access Token from the preferences, and if not,
	 * from the Android Manifest meta-data section.
	 */
	static String getAccessToken(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		String accessToken = "-1";

		try {
			accessToken = prefs.getString("ANCHO_PREFS_SECRET_ACCESS_TOKEN", "-1");
		} catch (final Exception e) {
			// Leave accessToken equal to "-1"
		}

		if ("-1".equals(accessToken)) {
			try {
				final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// Bundle.getString gives null for a missing key, so this branch can return null
				// rather than the marker.
				return ai.metaData.getString("access-token");
			} catch (final Exception e) {
				return "NotAvailable";
			}

		} else {
			return accessToken;
		}
	}

	/**
	 * Returns the property value stored in the anchosdk.properties file in the
	 * JAR. The file is read again on every call.
	 */
	static String getProperty(final String key) {
		final Properties properties = new Properties();

		try {
			String prop_file = "/anchosdk.properties";
			URL url = SdkUtils.class.getResource(prop_file);

			// The file is looked for at the classpath root first and under /assets second. If
			// neither exists, loading the null stream throws, the catch swallows it, and every key
			// reads as null.
			if (url == null) {
				prop_file = "/assets/anchosdk.properties";
				url = SdkUtils.class.getResource(prop_file);
			}

			// The stream is closed once read.
			try (InputStream in = SdkUtils.class.getResourceAsStream(prop_file)) {
				properties.load(in);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return properties.getProperty(key);
	}

	/**
	 * Get the unique user ID.
	 */
	static synchronized String getUniqueUserId(final Context context) {
		try {
			// The id lives in a file named UniqueUserId in the app's files directory, so it
			// survives restarts but not a clearing of app data.
			final File cacheFile = new File(context.getFilesDir(), "UniqueUserId");

			// The first call writes a random UUID and later calls read back the same text. The
			// method is synchronized so two threads cannot both see the file missing and write
			// different ids.
			if (!cacheFile.exists()) {
				final FileOutputStream fos = new FileOutputStream(cacheFile);
				fos.write(UUID.randomUUID().toString().getBytes());
				fos.close();
			}

			final RandomAccessFile reader = new RandomAccessFile(cacheFile, "r");
			// Reads the whole file; bytes become text with the platform default charset, the same
			// one used when writing.
			final byte[] bytes = new byte[(int) reader.length()];
			reader.readFully(bytes);
			reader.close();

			final String uuid = new String(bytes);

			return uuid;
		} catch (final Exception e) {
			// Any I/O failure returns the marker rather than a fresh id, and nothing is written in
			// that case.
			return "NotAvailable";
		}
	}

	static Bundle getCategoryInfo(final Context context) throws IOException, JSONException {
		String category = null;
		String packageName = null;
		String status = null;

		// Construction fills the static app ID and token that getAppMetadataUrl reads.
		ApiUrls.getInstance(context);
		final String configUrl = ApiUrls.getAppMetadataUrl();

		ApiResponse response = null;

		final ApiClient ac = new ApiClient(context);
		response = ac.get(configUrl);

		// On 200 each missing field becomes "NotAvailable"; on any other status all three do, so
		// the Bundle always carries all three keys.
		if (response.getStatusCode() == 200) {
			try {
				JSONObject body = response.getBody();

				if (body.has("categoryName")) {
					category = body.getString("categoryName");
				}

				if (category == null) {
					category = "NotAvailable";
				}

				if (body.has("status")) {
					status = body.getString("status");
				}

				if (status == null) {
					status = "NotAvailable";
				}

				if (body.has("packageName")) {
					packageName = body.getString("packageName");
				}

				if (packageName == null) {
					packageName = "NotAvailable";
				}
			} catch (final JSONException e) {
				throw sneakyThrow(e);
			}
		} else {
			category = "NotAvailable";
			status = "NotAvailable";
			packageName = "NotAvailable";
		}

		Bundle info = new Bundle();
		info.putString("category", category);
		info.putString("status", status);
		info.putString("packageName", packageName);

		return info;

	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
