package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipFile;

/**
 * Static helpers that read app and device identifiers and configuration. Most return
 * "NotAvailable" instead of throwing when a value can't be read.
 */
public class SdkUtils {

	// Suppress default constructor for noninstantiability
	private SdkUtils() {}

	/**
	 * @param context - Activity Context
	 * @return Application Id
	 */
	public final static String getAppId(Context context) {
		// -1 marks "not cached yet". An id that is truly -1 would never be cached and would be
		// looked up again on every call.
		SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		int secretAppId = -1;
		try {
			// get the secret application id from the shared preferences
			secretAppId = prefs.getInt("ANCHO_PREFS_SECRET_APP_ID", -1);
		} catch (Exception ex) {}

		// if we could not retrieve the application id from the shared preferences
		// we need to get it from the AndroidManifest.xml metadata
		if (secretAppId == -1) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
																						 PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 for a missing key, so 0 means "not set" and the older
				// key name is tried next. With neither key, nothing is cached, as with a missing bundle.
				secretAppId = appInfo.metaData.getInt("ocm-application-id");
				if (secretAppId == 0) {
					secretAppId = appInfo.metaData.getInt("application-id");
				}
				if (secretAppId == 0) {
					return "NotAvailable";
				}
			} catch (Exception ex) {
				// A missing metaData bundle lands here as an exception, and nothing is cached, so
				// the next call tries again.
				return "NotAvailable";
			}
			// store the application id so we can retrieve it later more quickly
			prefs.edit().putInt("ANCHO_PREFS_SECRET_APP_ID", secretAppId).commit();
		}
		return String.valueOf(secretAppId);
	}

	/**
	 * Get access token from Manifest file
	 * @param context
	 * @return the access token, or "NotAvailable" if it can't be read
	 */
	public final static String getAccessToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		// "-1" marks "not cached yet" in the same way as in getAppId.
		String secretAccessToken = "-1";
		try {
			// get the secret access token from the shared preferences
			secretAccessToken = prefs.getString("ANCHO_PREFS_SECRET_ACCESS_TOKEN", "-1");
		} catch (Exception ex) {
			secretAccessToken = "-1";
		}

		// if we could not retrieve the access token from the shared preferences
		// we need to get it from the AndroidManifest.xml metadata
		if ("-1".equals(secretAccessToken)) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
																						 PackageManager.GET_META_DATA);
				secretAccessToken = appInfo.metaData.getString("ocm-access-token");
				if (secretAccessToken == null) {
					// If neither key exists, the result is null and null is returned.
					secretAccessToken = appInfo.metaData.getString("access-token");
				}
			} catch (Exception ex) {
				return "NotAvailable";
			}
			// store the access token so we can retrieve it later more quickly
			prefs.edit().putString("ANCHO_PREFS_SECRET_ACCESS_TOKEN", secretAccessToken).commit();
		}
		return secretAccessToken;
	}

	/**
	 * Retrieves ANCHO SDK properties stored in anchosdk.properties file
	 * @param option
	 * @return the property value, or null if it can't be read
	 */
	public final static String getProperty(String option) {
		Properties props = new Properties();

		try {
			// The file is looked up first at the classpath root, then under /assets.
			String propPath = "/anchosdk.properties";
			URL url = SdkUtils.class.getResource(propPath);
			if (url == null) {
				propPath = "/assets/anchosdk.properties";
				url = SdkUtils.class.getResource(propPath);
			}
			// If neither path exists, the stream is null and load throws. That is caught, so the
			// lookup returns null. The stream is closed once read.
			try (InputStream is = SdkUtils.class.getResourceAsStream(propPath)) {
				props.load(is);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return props.getProperty(option);
	}

	/**
	 * Returns the device IMEI, or "NotAvailable" when it can't be read.
	 */
	public final static String getDeviceImei(Context ctx) {
		String deviceId;
		deviceId = DeviceInfo.getImei(ctx);
		// getImei can return null when the permission is granted but the telephony service
		// has no id.
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = "NotAvailable";
		}
		return deviceId;
	}

	/**
	 * Returns which kind of device id is available: "IMEI", "ANDROID_ID" or "NotAvailable".
	 */
	public static final String getDeviceIdType(Context ctx) {
		String deviceId = null;
		String idType = "NotAvailable";

		// Check if imei is available
		if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
			PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		if (deviceId != null && deviceId.length() != 0) {
			idType = "IMEI";
		} else {

			// Use android id. android.provider.Settings.Secure.ANDROID_ID
			deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId != null && deviceId.length() != 0) {
				idType = "ANDROID_ID";
			} else {
				idType = "NotAvailable";
			}
		}
		return idType;
	}

	private static final String UNIQUE_USER_ID = "UniqueUserId";

	/**
	 * Returns an id that identifies the user across sessions.
	 * It is generated on first use and kept in a file.
	 *
	 * @param ctx
	 * @return the user id, or "NotAvailable" if it can't be read
	 */
	public final synchronized static String getUniqueUserId(Context ctx) {
		File file;
		RandomAccessFile raf;
		byte[] userId;
		FileOutputStream fos;
		try {
			file = new File(ctx.getFilesDir(), UNIQUE_USER_ID);
			if (!file.exists()) {
				fos = new FileOutputStream(file);
				byte[] id = UUID.randomUUID().toString().getBytes();
				fos.write(id);
				fos.close();
			}
			raf = new RandomAccessFile(file, "r");
			userId = new byte[(int)raf.length()];
			raf.readFully(userId);
			raf.close();
		} catch (Exception e) {
			// Any I/O failure yields "NotAvailable" and leaves the file as it was.
			userId = "NotAvailable".getBytes();
		}
		return new String(userId);
	}

	/**
	 * Returns the time of classes.dex in the installed package, or null if it can't be read.
	 */
	public static String getBuildTime(Context context) {
		String buildTime = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			String appFile = ai.sourceDir;
			ZipFile zipFile = new ZipFile(appFile);
			// The modification time of the classes.dex entry is used as the build time. A missing
			// entry throws, which is caught, so null is returned.
			long time = zipFile.getEntry("classes.dex").getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			buildTime = format.format(new Date(time));
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildTime;
	}
}
