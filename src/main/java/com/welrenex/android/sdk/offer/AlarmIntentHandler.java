package com.welrenex.android.sdk.offer;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.OfferManager;
import com.welrenex.android.sdk.WelrenexSDK;
import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.api.EligibilityChecker;

import java.util.HashMap;

/**
 * Handles the repeating alarm. After a reboot the eligibility is checked first: only an Active
 * (1) device keeps the alarm, set again as the regular one. Then the offers are pulled.
 */
public class AlarmIntentHandler {

	private Context context;

	public AlarmIntentHandler(Context context) {
		this.context = context;
	}

	public final void handleIntent(Intent intent) {
		if ("SET_BROADCAST_REPEATING".equals(intent.getAction())) {
			try {
				if (intent.getBooleanExtra("boot", false)) {
					if (EligibilityChecker.checkEligibility(context) != WelrenexSDK.ELIGIBILITY_ACTIVE) {
						ApiClient.cancelAlarm(context);
						return;
					}
					ApiClient.startAlarm(context, false);
				}
				OfferManager.checkForOffers(false, context);
			} catch (Exception e) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("errorCode", e.getClass().getSimpleName());
				params.put("errorMessage", e.getMessage());
				AnalyticsTracker.getInstance(context, "AnchoSDK").track(context, "Error", params, null);
			}
		}
	}
}
