/*
 * Lazily builds the process's shared tracker, set up with the log pixel URL, the app's installer
 * and the SDK build time.
 */
package com.welrenex.android.sdk;

import android.content.Context;

import com.welrenex.android.sdk.system.api.ApiUrls;

/**
 * Holds the process's one WelreNexTracker, which sends its events to the log pixel URL.
 */
final class TrackerFactory {

	private static TrackerFactory instance = null;

	private final WelreNexTracker tracker;

	private TrackerFactory(final Context context) {
		// Sets up ApiUrls first, so getLogPixelUrl reads the configured endpoint.
		ApiUrls.getInstance(context);
		tracker = new WelreNexTracker(context, ApiUrls.getLogPixelUrl(), AppInfo.lookupInstaller(context),
				com.welrenex.android.sdk.system.api.SdkUtils.getBuildTime(context));
	}

	static synchronized TrackerFactory get(final Context context) {
		if (instance == null) {
			// Keeps only the application context, so no activity is pinned, and later calls ignore
			// their context.
			instance = new TrackerFactory(context.getApplicationContext());
		}
		return instance;
	}

	WelreNexTracker getTracker() {
		return tracker;
	}
}
