package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.celltick.lockscreen.Lockscreen;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class will define the format strings for urls and provided method for
 * getting Eligibility Url, registration Url, OfferCheck Url, etc.
 * 
 * 
 */
public final class ApiUrls {

	/** baseUrl is url base address. */
	private static String baseUrl = SdkUtils.getProperty("baseurl");

	/** Log Pixel Url. */
	private static final String logPixelUrlFormat = SdkUtils
			.getProperty("logpixelurl");

	/** Eligibility Check Url format. */
	private static final String eligibilityCheckUrlFormat = SdkUtils
			.getProperty("eligibilitycheckurl");

	/** Device Registration Url format. */
	private static final String registrationUrlFormat = SdkUtils
			.getProperty("registrationurl");

	/** Device Offercheck Url format. */
	private static final String offerCheckUrlFormat = SdkUtils
			.getProperty("offercheckurl");

	/** Device Redirect Url format, looked up but not kept. */
	static {
		SdkUtils.getProperty("redirecturl");
	}

	/** Device Terms Url format. */
	private static final String termsUrlFormat = SdkUtils
			.getProperty("termsurl");

	/** Device Adwall Frequency Url format. */
	private static final String adwallFrequencyUrlFormat = SdkUtils
			.getProperty("adwallfrequencyurl");

	/** Device Interestial Url format. */
	private static final String interstitialUrlFormat = SdkUtils
			.getProperty("interstitialurl");

	/** Device Appwall Url format. */
	private static final String appWallUrlFormat = SdkUtils
			.getProperty("appwallurl");

	/** App Metadata Url format. */
	private static final String appMetadataUrlFormat = SdkUtils
			.getProperty("appmetadataurl");
	/** appId is the id of the sdkapp in the server. */
	private static String appId = null;

	/** publisherId is the token passed. */
	private static String publisherId = null;

	private Context context = null;

	/** Device id stored from the eligibility response. */
	private static String deviceId = null;

	private static String appVersion = null;

	private static String deviceImei = null;

	private static String userId = null;

	private static String manufacturer = null;

	private static String carrier = null;

	private static String installer = null;

	private static String category = null;

	private static String model = null;

	private static String deviceIdType = null;

	private static String screenDiagonal = null;

	private static String connectionType = null;

	private static String osVersion = null;

	private static String buildIncremental = null;

	/** imei is get of the phone. */
	private static String imei = null;

	/** androidId is get of the phone. */
	private static String androidId = null;

	/** wifiMac is get of the phone. */
	private static String wifiMac = null;

	/** serialNumber is get of the phone. */
	private static String serialNumber = null;

	/** for homepage Banner. */
	private static final String bannerUrlFormat = SdkUtils.getProperty("bannerurl");

	/** for Lock Screen Settings. */
	private static final String lockScreenSettingsUrlFormat = SdkUtils
			.getProperty("lockscreensettings");

	/** for Lock Screen Background. */
	private static final String lockScreenBackgroundUrlFormat = SdkUtils
			.getProperty("lockscreenbackground");

	/** instance of ApiUrls. */
	private static ApiUrls instance = null;

	/**
	 * The private ApiUrls() constructor.
	 * 
	 * @param context : Context
	 */
	private ApiUrls(final Context context) {
		this.context = context;

		// publisherId and appId are taken from the manifest on construction, unlike the guarded
		// fields below. WelrenexSDK.setBaseUrl builds the object before its setConfig call, so the
		// values it gives replace these.
		publisherId = Uri.encode(SdkUtils.getAccessToken(context));

		// The guarded fields are static, so each is computed once and kept for the life of the
		// process.
		if (appVersion == null) {
			appVersion = Uri.encode(SdkUtils.getProperty("version"));
		}

		if (deviceImei == null) {
			deviceImei = Uri.encode(SdkUtils.getDeviceImei(context));
		}

		if (userId == null) {
			userId = Uri.encode(SdkUtils.getUniqueUserId(context));
		}

		if (manufacturer == null) {
			manufacturer = Uri.encode(DeviceInfo.getManufacturer());
		}
		if (carrier == null) {
			carrier = Uri.encode(DeviceInfo.getNetworkOperator(context));
		}
		appId = Uri.encode(SdkUtils.getAppId(context));
		if (installer == null) {
			installer = Uri
					.encode(ActivationDetails.getInstallerStore(context));
		}
		if (category == null) {
			category = Uri.encode(ActivationDetails.getCategory(context));
		}
		if (model == null) {
			model = Uri.encode(DeviceInfo.getModel());
		}
		if (deviceIdType == null) {
			deviceIdType = Uri.encode(SdkUtils.getDeviceIdType(context));
		}
		if (screenDiagonal == null) {
			// The diagonal is always written with one decimal and a dot, whatever the device
			// locale. For example, 5 becomes "5.0", 10.16 becomes "10.2", and 1234.5 stays
			// "1234.5" because grouping is off.
			double screenSize = ActivationManager.getScreenDiagonal(context);
			NumberFormat formatter;
			formatter = NumberFormat.getInstance(Locale.US);
			formatter.setGroupingUsed(false);
			formatter.setMaximumFractionDigits(1);
			formatter.setMinimumFractionDigits(1);
			screenDiagonal = Uri.encode(formatter.format(screenSize));
		}
		if (imei == null) {
			imei = Uri.encode(DeviceInfo.getImei(context));
		}
		if (serialNumber == null) {
			serialNumber = Uri.encode(DeviceInfo.getSerial());
		}

		// An empty or null MAC is replaced by "NotAvailable", which getEligibilityUrl treats as
		// absent and leaves out.
		if (wifiMac == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String maddr = wm.getConnectionInfo().getMacAddress();
			if (maddr == null || "".equals(maddr)) {
				maddr = "NotAvailable";
			}
			wifiMac = Uri.encode(maddr);
		}
		if (androidId == null) {
			androidId = Uri.encode(DeviceInfo.getAndroidId(context));
		}
		if (buildIncremental == null) {
			buildIncremental = Uri.encode(DeviceInfo.getBuildIncremental());
		}
		if (osVersion == null) {
			osVersion = Uri.encode(DeviceInfo.getOsVersion());
		}

		// Not guarded, unlike the fields above. getOfferCheckUrl refreshes it again, and
		// getEligibilityUrl sends whichever value was stored last.
		connectionType = Uri.encode(getConnectionType());
	}

	/**
	 * Method refreshDeviceId is as refresh id for the device that is added in
	 * sharedPreference.
	 */
	public final void refreshDeviceId() {
		// Starts from the empty string, so a missing preference leaves deviceId empty, which
		// getEligibilityUrl skips.
		deviceId = "";
		SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS",
				Context.MODE_PRIVATE);
		// The -1 default marks an id never stored by EligibilityChecker and is rejected below.
		// Uri.encode leaves digits and the minus sign unchanged, so the value still parses as an
		// integer, and only non-negative ids are kept.
		String sDeviceID = Uri.encode(String.valueOf(prefs.getInt("deviceId",
				-1)));
		if (sDeviceID != null && !"".equals(sDeviceID)
				&& Integer.parseInt(sDeviceID) >= 0) {
			deviceId = sDeviceID;
			return;
		}
		return;
	}

	/**
	 * Singleton method.
	 * 
	 * @param context : Context
	 * @return instance.
	 */
	public static synchronized ApiUrls getInstance(final Context context) {
		// Synchronized, so concurrent first calls create one instance. The context of the first
		// caller is kept, and later contexts are ignored.
		if (instance == null) {
			instance = new ApiUrls(context);
		}
		return instance;
	}

	/**
	 * Method to fetch appId.
	 * 
	 * @return appId.
	 */
	public static String getAppId() {
		return appId;
	}

	/**
	 * method to set baseUrl, appId, publisherId and deviceId.
	 * 
	 * @param baseUrl : String
	 * @param appId : int
	 * @param publisherId : String
	 */
	public static final void setConfig(final String baseUrl, final int appId,
			final String publisherId) {
		// Values are stored as given, whereas the constructor stores publisherId Uri-encoded.
		// deviceId becomes null and is left out of the eligibility URL until refreshDeviceId runs
		// again.
		ApiUrls.baseUrl = baseUrl;
		ApiUrls.appId = String.valueOf(appId);
		ApiUrls.publisherId = publisherId;
		ApiUrls.deviceId = null;
	}

	/**
	 * Terms Url for a terms version.
	 * 
	 * @return String.
	 */
	public static String getTermsUrl(String termsVersion, ArrayList<Integer> id) {
		// Id 3 selects homepage and 9 selects lockscreen, and a list holding both fills both
		// slots. Any other list, including null or empty, falls through, and String.format writes
		// the null arguments as the text "null".
		String encodedTermsVersion = Uri.encode(termsVersion); 
		if (id != null && id.size() == 1) {
			if (id.get(0) == 3) {
				return String.format(termsUrlFormat, baseUrl, appVersion,
						encodedTermsVersion, appId, "homepage", "");
			} else if (id.get(0) == 9) {
				return String.format(termsUrlFormat, baseUrl, appVersion,
						encodedTermsVersion, appId, "lockscreen", "");
			}
		} else if (id != null && id.size() == 2 && (id.contains(3))
				&& (id.contains(9))) {
			return String.format(termsUrlFormat, baseUrl, appVersion,
					encodedTermsVersion, appId, "homepage", "lockscreen");
		}

		return String
				.format(termsUrlFormat, baseUrl, appVersion,
						encodedTermsVersion, appId, null, null);

	}

	/**
	 * Registration Url for Device Registration.
	 * 
	 * @return String.
	 */
	public static String getRegistrationUrl(ArrayList<Integer> id,
			String statusMsg) {
		// Same id mapping as getTermsUrl.
		if (id != null && id.size() == 1) {
			if (id.get(0) == 3) {
				return String.format(registrationUrlFormat, baseUrl, appId,
						deviceId, publisherId, appVersion, statusMsg,
						"homepage", null);
			} else if (id.get(0) == 9) {
				return String.format(registrationUrlFormat, baseUrl, appId,
						deviceId, publisherId, appVersion, statusMsg,
						"lockscreen", null);
			}
		} else if (id != null && id.size() == 2 && (id.contains(3))
				&& (id.contains(9))) {
			return String.format(registrationUrlFormat, baseUrl, appId,
					deviceId, publisherId, appVersion, statusMsg, "homepage",
					"lockscreen");
		}
		return String.format(registrationUrlFormat, baseUrl, appId, deviceId,
				publisherId, appVersion, statusMsg, null, null);
	}

	/**
	 * Offer Check Url.
	 * 
	 * @return String.
	 */
	public final String getOfferCheckUrl(final String funnelId) {
		// Re-read on every call because the network can change after construction.
		connectionType = Uri.encode(getConnectionType());
		String url = String.format(offerCheckUrlFormat, baseUrl, deviceId,
				publisherId, connectionType, screenDiagonal, deviceImei, userId,
				manufacturer, carrier, appId, appVersion, funnelId, deviceIdType, model,
				installer, category, manufacturer, buildIncremental, osVersion);
		SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS",
				Context.MODE_PRIVATE);

		// trackId is written by EligibilityChecker from the eligibility response. The 999 default
		// is never used because the key is checked first.
		if (prefs.contains("trackId")) {
			String sTrackId = String.valueOf(prefs.getInt("trackId", 999));
			url += "&test_track_id=" + Uri.encode(sTrackId);
		}

		return url;
	}

	/**
	 * Method for Adwall Frequency Url for bringing the all the advertisment.
	 * 
	 * @return String.
	 */
	public static String getAdwallFrequencyUrl() {
		return String.format(adwallFrequencyUrlFormat, baseUrl, appId,
				publisherId);
	}

	/**
	 * Method for Adwall Interestial Url.
	 * 
	 * @return String.
	 */
	public static String getInterstitialAdUrl(String funnelId,
			String appSection, int width, int height) {
		String url = String.format(interstitialUrlFormat, baseUrl,
				appId, publisherId, funnelId, userId, category,
				carrier, manufacturer, model, width, height, appSection);
		return url;
	}

	/**
	 * Method for getBannerAd Url.
	 * 
	 * @return String.
	 */
	public static String getBannerAdUrl(String operatingSystem, String width,
			String height, String adType) {
		String url = String.format(bannerUrlFormat, baseUrl, appId,
				publisherId, operatingSystem, userId, category,
				carrier, manufacturer, model, width, height, adType);
		return url;
	}

	/**
	 * This method return to get Appwall Url.
	 * 
	 * @return String.
	 */
	public static String getAppWallUrl(String operatingSystem) {
		return String.format(appWallUrlFormat, baseUrl, appId, publisherId,
				userId, operatingSystem);
	}

	/**
	 * This method check the network connectivity.
	 * 
	 * @return String : WIFI, the active network type name or UNKNOWN
	 */

	private String getConnectionType() {
		// Reports WIFI whenever the Wi-Fi radio is enabled, without checking which network is
		// active. Otherwise it returns the active network's type name, or UNKNOWN.
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
			return "WIFI";
		else {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					String netType = cm.getActiveNetworkInfo().getTypeName();
					if (netType != null)
						return netType;
					else return "UNKNOWN";
				} else return "UNKNOWN";	
			} else return "UNKNOWN";
		}
	}

	/**
	 * This method check if network connectivity and return boolean.
	 * 
	 * @return boolean.
	 */

	public final boolean isNetworkAvailable() {
		// Check if Internet Connection is present

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Requires a connected network; isNetworkConnected below also accepts one that is still
		// connecting.
		if (cm != null && cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		System.out.println("Connection Not Present");

		return false;
	}

	/**
	 * This method check if network is connected and return boolean.
	 * 
	 * @param context : Context
	 * @return boolean.
	 */
	public static final boolean isNetworkConnected(final Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * This method return to get eligibility url and fetch response from server.
	 * 
	 * @return String.
	 */
	public static String getEligibilityUrl() {
		StringBuilder url = new StringBuilder(String.format(
				eligibilityCheckUrlFormat, baseUrl, appId, publisherId,
				appVersion, connectionType, screenDiagonal, manufacturer, carrier,
				model, buildIncremental, osVersion));
		// Each identifier is appended only when set and not the "NotAvailable" placeholder,
		// compared ignoring case.
		if (imei != null && !"".equals(imei)
				&& !"NotAvailable".equalsIgnoreCase(imei)) {
			url = url.append("&imei=").append(imei);
		}
		if (serialNumber != null && !"".equals(serialNumber)
				&& !"NotAvailable".equalsIgnoreCase(serialNumber)) {
			url = url.append("&serial=").append(serialNumber);
		}
		if (wifiMac != null && !"".equals(wifiMac)
				&& !"NotAvailable".equalsIgnoreCase(wifiMac)) {
			url = url.append("&wifiMac=").append(wifiMac);
		}
		if (androidId != null && !"".equals(androidId)
				&& !"NotAvailable".equalsIgnoreCase(androidId)) {
			url = url.append("&androidId=").append(androidId);
		}
		// deviceId is only set to a decimal string by refreshDeviceId, and a negative id is not
		// sent.
		if (deviceId != null && !"".equals(deviceId)
				&& Integer.parseInt(deviceId) >= 0) {
			url = url.append("&deviceId=").append(deviceId);
		}
		try {
			// Same probe as setupLockScreen, so the lockscreen ad type is offered exactly when
			// setupLockScreen would configure the locker.
			Class.forName("com.celltick.lockscreen.Lockscreen");
			final Lockscreen screen = Lockscreen.getInstance();
			// Lockscreen ads are supported only if the locker is not
			// already installed.
			if (!screen.isLockerAlreadyInstalled()) {
				url = url.append("&adTypeSupported=lockscreen");
			}
		} catch (ClassNotFoundException cnfe) {
			// There is no lockscreen to set up.
			cnfe.printStackTrace();
		}

		return url.toString();
	}

	/**
	 * Method to get app metadata url.
	 * 
	 * @return String.
	 */
	public static String getAppMetadataUrl() {
		return String.format(appMetadataUrlFormat, baseUrl, appId, publisherId);
	}
	
	/**
	 * Method to get lock screen settings url base on the baseUrl, appId and
	 * publisherId.
	 * 
	 * @return String.
	 */
	public static String getLockScreenSettingsUrl() {
		return String.format(lockScreenSettingsUrlFormat, baseUrl, appId,
				publisherId);
	}

	/**
	 * Method to get lock screen background base on the baseUrl, appId and
	 * publisherId.
	 * 
	 * @return String.
	 */
	public static String getLockScreenBackgroundUrl() {
		return String.format(lockScreenBackgroundUrlFormat, baseUrl, appId,
				publisherId);
	}

	/**
	 * Local to get log Pixel Url.
	 * 
	 * @return String.
	 */
	public static final String getLogPixelUrl() {
		return String.format(logPixelUrlFormat, baseUrl);
	}
}
