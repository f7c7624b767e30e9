/*
 * Builds request URLs for the SDK's endpoints from format templates read out of the properties
 * file and from device and app values. Those values are cached, already Uri-encoded, in static
 * fields. Constructing an instance with a Context fills the statics and the static build methods
 * only read them, so one must be constructed first, or the null fields are formatted as "null".
 * Most cached values are filled only while still null, but the access token, app id, device id and
 * network type are refreshed on every construction. buildOfferCheckUrl and getNetworkType need the
 * instance's context.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.NumberFormat;
import java.util.Locale;

final class UrlBuilder {
    /**
     * URL templates for String.format, loaded once in the static block; each builder must pass
     * arguments in the order its template's placeholders expect.
     */
    private static final String eligibilityCheckUrl;
    private static final String appMetadataUrl;
    private static final String registrationUrl;
    private static final String offerCheckUrl;
    private static final String appWallUrl;
    private static final String fullScreenAdUrl;
    private static final String fullScreenAdRequestUrl;
    private static final String fullScreenRedirectUrl;
    private static final String termsUrl;
    private static final String adWallFrequencyUrl;

	private static String encodedUserId;
	private static String encodedManufacturer;
	private static String encodedAppId;
	private static String encodedAccessToken;
	/**
	 * Either "" or the decimal text of a non-negative stored id, which lets buildDeviceQuery parse
	 * it safely.
	 */
	private static String deviceId;
	private static String encodedSdkVersion;
	private static String encodedInstaller;
	private static String encodedCategory;
	private static String encodedDeviceImei;
	private static String encodedDeviceIdType;
	private static String encodedModel;
	private static String encodedScreenSize;
	private static String encodedOperator;
	private static String encodedNetworkType;
	private static String encodedSerial;
	private static String encodedWifiMac;
	private static String encodedAndroidId;
	private static String encodedImei;

	/**
	 * Used only by buildOfferCheckUrl and getNetworkType; the static builders never touch it.
	 */
	private Context context;
	private static String encodedBuildIncremental;
	private static String encodedOsVersion;

	static {
		// getProperty rereads the properties file for each key here; a key absent from the file
		// leaves its template null.
		eligibilityCheckUrl = SdkUtils.getProperty("eligibilitycheckurl");
		appMetadataUrl = SdkUtils.getProperty("appmetadataurl");
		registrationUrl = SdkUtils.getProperty("registrationurl");
		offerCheckUrl = SdkUtils.getProperty("offercheckurl");
		appWallUrl = SdkUtils.getProperty("appwallurl");
		fullScreenAdRequestUrl = SdkUtils.getProperty("fullscreenadrequesturl");
		fullScreenAdUrl = SdkUtils.getProperty("fullscreenadurl");
		fullScreenRedirectUrl = SdkUtils.getProperty("fullscreenredirecturl");
		SdkUtils.getProperty("redirecturl");
		termsUrl = SdkUtils.getProperty("termsurl");
		adWallFrequencyUrl = SdkUtils.getProperty("adwallfrequencyurl");
	}

	protected UrlBuilder() {
	}

	protected UrlBuilder(final Context c) {
		context = c;

		SdkUtils.getProperty("baseurl");

		// Refreshed on every construction so a newly stored token is picked up; the null-guarded
		// values below keep their first result for the life of the process.
		encodedAccessToken = Uri.encode(SdkUtils.getAccessToken(c));

		if (encodedSdkVersion == null) {
			encodedSdkVersion = Uri.encode(SdkUtils.getProperty("version"));
		}

		// Get the device ID, if we have one. If not, device queries will define
		// one for us and we can update it later.
        deviceId = "";
        final SharedPreferences prefs = c.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
        // A missing key gives -1, which encodes to "-1" and fails the >= 0 test, so deviceId stays
        // ""; a stored 42 becomes "42".
        final String encodedDevice = Uri.encode(String.valueOf(prefs.getInt("deviceId", -1)));
        
        if (null != encodedDevice && !"".equals(encodedDevice) && Integer.parseInt(encodedDevice) >= 0) {
            deviceId = encodedDevice;
        }
		
		// An empty IMEI is replaced by the marker; DeviceInfo.getImei already gives the marker
		// when the permission is missing.
		if (encodedDeviceImei == null) {
			String value;
			if ((value = DeviceInfo.getImei(c)) == null || value.length() == 0) {
				value = "NotAvailable";
			}
			encodedDeviceImei = Uri.encode(value);
		}

		if (encodedUserId == null) {
			encodedUserId = Uri.encode(SdkUtils.getUniqueUserId(c));
		}

		if (encodedManufacturer == null) {
			encodedManufacturer = Uri.encode(DeviceInfo.getManufacturer());
		}

		if (encodedOperator == null) {
			encodedOperator = Uri.encode(DeviceInfo.getNetworkOperator(c));
		}

		encodedAppId = Uri.encode(SdkUtils.getAppId(c));

		if (encodedInstaller == null) {
			encodedInstaller = Uri.encode(AppInfo.lookupInstaller(c));
		}

		if (encodedCategory == null) {
			encodedCategory = Uri.encode(AppInfo.lookupCategory(c));
		}

		if (encodedModel == null) {
			encodedModel = Uri.encode(DeviceInfo.getModel());
		}

		// Records which identifier the device can supply. It is IMEI when the phone-state
		// permission is granted and a device id comes back, otherwise ANDROID_ID when that setting
		// is non-empty, else "NotAvailable".
		if (encodedDeviceIdType == null) {
			String type;
			String value = null;

			if (c.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
					== PackageManager.PERMISSION_GRANTED) {
				final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				value = tm.getDeviceId();
			}

			if (value != null && value.length() != 0) {
				type = "IMEI";
			} else {
				if ((value = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)) != null
						&& value.length() != 0) {
					type = "ANDROID_ID";
				} else {
					type = "NotAvailable";
				}
			}

			encodedDeviceIdType = Uri.encode(type);
		}

		if (encodedScreenSize == null) {
			final double screenInches = DeviceInfo.getScreenDiagonal(c);
			// US locale with grouping off and exactly one fraction digit gives a dot decimal
			// whatever the device language; 4.589 becomes "4.6" and 5.0 stays "5.0".
			final NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);

			encodedScreenSize = Uri.encode(nf.format(screenInches));
		}

		if (encodedImei == null) {
			encodedImei = Uri.encode(DeviceInfo.getImei(c));
		}

		if (encodedSerial == null) {
			encodedSerial = Uri.encode(DeviceInfo.getSerial());
		}

		if (encodedWifiMac == null) {
			final WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			final String macAddress = wm.getConnectionInfo().getMacAddress();

			if (macAddress != null && !"".equals(macAddress)) {
				encodedWifiMac = Uri.encode(macAddress);
			} else {
				encodedWifiMac = Uri.encode("NotAvailable");
			}
		}

		if (encodedAndroidId == null) {
			encodedAndroidId = Uri.encode(DeviceInfo.getAndroidId(c));
		}

		if (encodedBuildIncremental == null) {
			String value;
			if ((value = Build.VERSION.INCREMENTAL) == null || value.length() == 0) {
				value = "NotAvailable";
			}

			encodedBuildIncremental = Uri.encode(value);
		}

		if (encodedOsVersion == null) {
			encodedOsVersion = Uri.encode(DeviceInfo.getOsVersion());
		}

		// Network type can change, so it is recomputed on every construction and again in
		// buildOfferCheckUrl.
		encodedNetworkType = Uri.encode(getNetworkType());
    }

    static String buildTermsUrl(String termsVersion) {
        String encodedTermsVersion = Uri.encode(termsVersion);
        // Only termsVersion is encoded here; the other arguments were encoded when cached.
        return String.format(termsUrl, encodedSdkVersion, encodedTermsVersion, encodedAppId);
    }

    static String buildRegistrationUrl(String acceptedTypes, String action) {
		String url = String.format(registrationUrl, encodedAppId, deviceId, encodedAccessToken, encodedSdkVersion, action);
		// acceptedTypes is appended outside the template and encoded on the spot, while action
		// goes into the template unencoded.
		url += "&acceptedTypes=" + Uri.encode(acceptedTypes);
		return url;
	}

	final String buildOfferCheckUrl(final String appId) {
		// Refreshing the static here also changes what buildFullScreenRequestUrl and
		// buildDeviceQuery send later.
		encodedNetworkType = Uri.encode(getNetworkType());
		String checkUrl = String.format(offerCheckUrl, deviceId, encodedAccessToken, encodedNetworkType, encodedScreenSize, encodedDeviceImei, encodedUserId, encodedManufacturer, encodedOperator, encodedAppId, encodedSdkVersion, appId, encodedDeviceIdType, encodedModel, encodedInstaller, encodedCategory, encodedManufacturer, encodedBuildIncremental, encodedOsVersion);
		final SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);

		// The test track parameter is added only once an eligibility reply has stored a trackId.
		if (prefs.contains("trackId")) {
			final int trackId = prefs.getInt("trackId", 999);
			checkUrl += "&test_track_id=" + Uri.encode(String.valueOf(trackId));
		}
		return checkUrl;
	}

    static String buildAdWallFrequencyUrl() {
        return String.format(adWallFrequencyUrl, encodedAppId, encodedAccessToken);
    }

    static String buildFullScreenRequestUrl(String appId) {
        // Uses encodedNetworkType as last set by a constructor or buildOfferCheckUrl, not a
        // freshly read value.
        String checkUrl = String.format(fullScreenAdRequestUrl, encodedUserId, encodedAccessToken, encodedNetworkType, encodedScreenSize, encodedDeviceImei, encodedManufacturer, encodedOperator, encodedAppId, encodedSdkVersion, appId, encodedDeviceIdType, encodedModel, encodedInstaller, encodedCategory, encodedManufacturer);
        return checkUrl;
    }

    static String buildFullScreenAdUrl(int actionId) {
        // A decimal int needs no URL encoding, so it goes into the template as is.
        String encodedActionId = String.valueOf(actionId);
        return String.format(fullScreenAdUrl, encodedActionId);
    }

    static String buildAppWallUrl() {
		return String.format(appWallUrl, encodedAppId, encodedAccessToken, encodedUserId);
	}

	private String getNetworkType() {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi is reported whenever the radio is enabled, even if not connected. Only otherwise
		// is the active network's type name asked for, with "UNKNOWN" when there is none.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			return "WIFI";

		} else {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			String networkType;

			if (cm != null && cm.getActiveNetworkInfo() != null
					&& (networkType = cm.getActiveNetworkInfo().getTypeName()) != null) {
				return networkType;
			} else {
				return "UNKNOWN";
			}
		}
	}

	static boolean isNetworkConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A network that is still connecting counts as connected.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	static String buildDeviceQuery() {
		StringBuilder urlBuf = new StringBuilder(String.format(eligibilityCheckUrl, encodedAppId, encodedAccessToken,
				encodedSdkVersion,
				encodedNetworkType, encodedScreenSize, encodedManufacturer, encodedOperator, encodedModel,
				encodedBuildIncremental, encodedOsVersion));

		// Optional identifiers are appended only when they hold a real value; Uri.encode leaves
		// "NotAvailable" unchanged, so the encoded marker still matches here.
		if (null != encodedImei && !"".equals(encodedImei) && !"NotAvailable".equalsIgnoreCase(encodedImei)) {
			urlBuf = urlBuf.append("&imei=").append(encodedImei);
		}

		if (null != encodedSerial && !"".equals(encodedSerial) && !"NotAvailable".equalsIgnoreCase(encodedSerial)) {
			urlBuf = urlBuf.append("&serial=").append(encodedSerial);
		}

		if (null != encodedWifiMac && !"".equals(encodedWifiMac) && !"NotAvailable".equalsIgnoreCase(encodedWifiMac)) {
			urlBuf = urlBuf.append("&wifiMac=").append(encodedWifiMac);
		}

		if (null != encodedAndroidId && !"".equals(encodedAndroidId)
				&& !"NotAvailable".equalsIgnoreCase(encodedAndroidId)) {
			urlBuf = urlBuf.append("&androidId=").append(encodedAndroidId);
		}

		// The empty check short-circuits before parseInt, so "" never reaches parsing; a
		// non-negative id is appended as deviceId.
		if (deviceId != null && !"".equals(deviceId) && Integer.parseInt(deviceId) >= 0) {
			urlBuf = urlBuf.append("&deviceId=").append(deviceId);
		}

		return urlBuf.toString();
	}

	static String buildAppMetadataUrl() {
		return String.format(appMetadataUrl, encodedAppId, encodedAccessToken);
	}

	static String buildFullScreenRedirectUrl(String actionId, String useragent) {
		String encodedActionId = Uri.encode(actionId);
		// Both caller-supplied values are encoded before formatting; the remaining arguments were
		// encoded when cached.
		String encodedUserAgent = Uri.encode(useragent);
        return String.format(fullScreenRedirectUrl, encodedAppId, encodedActionId, encodedUserAgent, encodedUserId, encodedSdkVersion);
	}
}
