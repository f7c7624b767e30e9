package com.welrenex.android.sdk.appwall;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.AppWallAd;
import com.welrenex.android.sdk.WelrenexSDK;

import java.util.UUID;

/**
 * Opens the app wall screen for APP_WALL, in a new funnel, with the prefetched URL when the
 * request carries one.
 */
public class AppWallIntentHandler {

	private Context context;

	public AppWallIntentHandler(Context context) {
		this.context = context;
	}

	public final void handleIntent(Intent intent) {
		if ("APP_WALL".equals(intent.getAction())) {
			Intent appWall = new Intent(context, AppWallAd.class);
			appWall.putExtra("funnelId", UUID.randomUUID().toString());
			appWall.putExtra(WelrenexSDK.APP_SECTION, intent.getStringExtra(WelrenexSDK.APP_SECTION));
			if (intent.hasExtra("prefetchedUrl")) {
				appWall.putExtra("prefetchedUrl", intent.getStringExtra("prefetchedUrl"));
			}
			// The context is not an Activity.
			appWall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(appWall);
		}
	}
}
