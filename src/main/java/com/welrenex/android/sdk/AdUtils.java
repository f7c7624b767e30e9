package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.api.ActivationManager;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;

import org.json.JSONObject;

/**
 * Fetches the app wall status, opens the full screen ad and reports to OCService how an ad
 * ended.
 */
public final class AdUtils {

	String advertisingId;
	String advertisingIdType;

	AdUtils(final WelreNexTracker tracker) {
	}

	/**
	 * Asks the server for the app wall. The bundle's "status" is 1 with the "url" (and "expires"
	 * when given) to show, 3 when the app wall is disabled, or 2 with a "reason" otherwise.
	 */
	public static Bundle fetchAdStatus(final String funnelId, final Context context) {
		final Bundle bundle = new Bundle();
		try {
			ApiUrls.getInstance(context);
			final ApiResponse response = new ApiClient(context).get(ApiUrls.getAppWallUrl("Android"));
			final JSONObject body = response.getBody();
			final int status = body.optInt("status", 2);
			if (response.getStatusCode() != 200) {
				bundle.putInt("status", 2);
				bundle.putString("reason", "App wall returned " + response.getStatusCode());
			} else if (status == 1 && body.has("url")) {
				bundle.putInt("status", 1);
				bundle.putString("url", body.getString("url"));
				if (body.has("expires")) {
					bundle.putString("expires", body.getString("expires"));
				}
			} else if (status == 3) {
				bundle.putInt("status", 3);
			} else {
				bundle.putInt("status", 2);
				bundle.putString("reason", "App wall status " + status);
			}
		} catch (Exception e) {
			bundle.putInt("status", 2);
			bundle.putString("reason", e.getMessage());
		}
		return bundle;
	}

	/**
	 * Opens the full screen ad on the ad page, sized to the screen. Without a network it throws,
	 * and nothing opens.
	 */
	static void launchAd(final Context context, final PendingIntent nextIntent, final String funnelId) throws Exception {
		if (!ApiUrls.getInstance(context).isNetworkAvailable()) {
			throw new APIException("Network unavailable");
		}
		final Point screenSize = ActivationManager.getScreenSize(context);
		final Intent intent = new Intent(context, FullScreenAd.class);
		intent.putExtra("url", ApiUrls.getInterstitialAdUrl(funnelId, "", screenSize.x, screenSize.y));
		intent.putExtra("funnelId", funnelId);
		intent.putExtra("nextIntent", nextIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the full screen ad on a placement's page, with the fields FullScreenAd.trackEvent logs.
	 */
	static void showPlacement(final Context context, final String funnelId, final int count, final int position,
							  final Placement placement) {
		final Intent intent = new Intent(context, FullScreenAd.class);
		intent.putExtra("url", placement.getDestinationUrl());
		intent.putExtra("funnelId", funnelId);
		intent.putExtra("adId", placement.getId());
		intent.putExtra("campaignTypeId", placement.getTypeId());
		intent.putExtra("advertiserName", placement.getAdvertiserName());
		intent.putExtra("campaignName", placement.getCampaignName());
		intent.putExtra("advertiserId", String.valueOf(placement.getAdvertiserId()));
		intent.putExtra("campaignId", String.valueOf(placement.getCampaignId()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void exitAd(final Context context, final boolean success, final String reason) {
		sendStatus(context, success, reason, "Full Screen Ad");
	}

	static void logAdStatus(final Context context, final boolean success, final String reason) {
		sendStatus(context, success, reason, "Full Screen Ad");
	}

	static void endAd(final Context context, final boolean success, final String reason) {
		sendStatus(context, success, reason, "App Wall");
	}

	static void logAdError(final Context context, final boolean success, final String reason) {
		sendStatus(context, success, reason, "App Wall");
	}

	private static void sendStatus(final Context context, final boolean success, final String reason,
								   final String adType) {
		final Intent intent = new Intent(context, OCService.class);
		intent.setAction("SEND_EXIT_AD_STATUS");
		intent.putExtra("success", success);
		intent.putExtra("reason", reason);
		intent.putExtra("adtype", adType);
		context.startService(intent);
	}
}
