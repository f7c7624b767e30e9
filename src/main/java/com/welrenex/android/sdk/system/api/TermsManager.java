package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.analytics.event.ErrorEvent;
import com.welrenex.android.sdk.system.analytics.event.FunnelAttributes;
import com.welrenex.android.sdk.system.exception.APIException;

import java.util.ArrayList;

/**
 * This class is responsible for the acceptance or denial of Terms & Conditions
 * for eligible activations.
 *
 * This class provides the following methods:
 * <li> Accept Terms & Conditions <code>acceptTerms()</code>
 * <li> Decline Terms & Conditions <code>declineTerms()</code>
 * <li> Check if the user has accepted the Terms & Conditions <code>hasAcceptedTerms()</code>
 *
 */
public class TermsManager {

	private static final String TAG = TermsManager.class.getSimpleName();

	/**
	 * The user accepts the Terms & Conditions.
	 *
	 * @param ctx - Activity Context
	 * @param adTypes - ArrayList<Integer> containing the ad types approved in the EULA acceptance
	 * @param funnelId - id of the activation funnel used for tracking
	 * @return 1 if this operation is successful and Terms & Conditions is accepted.
	 * @return -1 if this operation is not successful.
	 */
	public static final int acceptTerms(Context ctx, ArrayList<Integer> adTypes, String funnelId) {
		// register either returns 200 or throws, so resultCode stays 0 whenever registration
		// fails.
		int resultCode = 0;

		try {
			// Send Activation
			ActivationManager activationManager = new ActivationManager(ctx);
			resultCode = activationManager.register(1, adTypes);
			// Runs only after register succeeded. A failed call leaves the stored acceptance
			// status unchanged.
			storeTermsStatus(ctx, true);

		} catch (Exception e) {
			ErrorEvent errorEvent = new ErrorEvent(ctx, e);
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
			tracker.track(ctx, "Error", errorEvent.getData(), null);
		}

		if (resultCode == 200) {
			// One funnel step is tracked for each accepted ad type. adTypes must be non-null here.
			for (int i=0; i < adTypes.size(); i++) {
				FunnelAttributes faFunnel = new FunnelAttributes(funnelId, "EULA_ACCEPT", "ACCEPT_TERMS", adTypes.get(i).toString());
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
				tracker.track(ctx, "UserActivationStep", faFunnel.getAttributes(), null);
			}
			// A failed registration is tracked twice: once as the caught exception and once as the
			// non-200 error below.
			return 1;
		} else {
			// Track Error
			APIException apiException = new APIException("ACCEPT_TERMS: register() "+
				"returned a status other than 200: " + resultCode);
			ErrorEvent errorEvent = new ErrorEvent(ctx, apiException);
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
			tracker.track(ctx, "Error", errorEvent.getData(), null);
			return -1;
		}
	}

	/**
	 * The user declines the Terms & Conditions.
	 *
	 * @param ctx - Activity Context
	 * @param funnelId - id of the activation funnel used for tracking
	 * @param adTypes - ArrayList<Integer> containing the ad types shown in the EULA
	 * @return 5 if this operation is successful and Terms & Conditions is declined by the user.
	 * @return -1 if this operation is not successful.
	 */
	public static final int declineTerms(Context ctx, String funnelId, ArrayList<Integer> adTypes) {
		int registrationResultCode = 0;

		try {
			// Send Activation
			ActivationManager activationManager = new ActivationManager(ctx);
			// Status code 5 is sent for a decline, and 5 is also what this method returns on
			// success.
			registrationResultCode = activationManager.register(5, adTypes);
			// Stores false only after register succeeded.
			storeTermsStatus(ctx, false);

		} catch (Exception e) {
			ErrorEvent errorEvent = new ErrorEvent(ctx, e);
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
			tracker.track(ctx, "Error", errorEvent.getData(), null);
		}
		if (registrationResultCode == 200) {

			for(int i = 0; i < adTypes.size(); i++) {
				FunnelAttributes faFunnel = new FunnelAttributes(funnelId, "EULA_DENY", "DECLINE_TERMS", adTypes.get(i).toString());
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
				tracker.track(ctx, "UserActivationStep", faFunnel.getAttributes(), null);
			}

			return 5;
		} else {
			// Track Error
			APIException apiException = new
					APIException("DECLINE_TERMS: register() returned a " +
							"status other than 200: " + registrationResultCode);
			ErrorEvent errorEvent = new ErrorEvent(ctx, apiException);
			AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
			tracker.track(ctx, "Error", errorEvent.getData(), null);
			return -1;
		}
	}

	/**
	 * commit writes synchronously, so a following hasAcceptedTerms call sees the value.
	 */
	static void storeTermsStatus(Context ctx, boolean status) {
		SharedPreferences preferences = ctx.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("acceptedTermsAndConditions", status);
		editor.commit();
	}

	/**
	 * Checks whether the the user accepted the Terms & Conditions.
	 *
	 * @param ctx - Activity Context
	 * @return true - if the Terms & Conditions has been accepted by the user.
	 * @return false - if the Terms & Conditions has not been accepted by the user.
	 */
	public static boolean hasAcceptedTerms(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);

		// Once the key is stored by accept, decline or the lockscreen check, the stored value is
		// used and no task is started.
		if ( preferences.contains("acceptedTermsAndConditions") ) {
			return preferences.getBoolean("acceptedTermsAndConditions", false);
		} else {
			// when the preference item is not yet set, ask the API in the background
			// whether the lockscreen is enabled; the status is stored once that succeeds
			ResultHolder holder = new ResultHolder();
			// The task stores true only when the eligibility check returns 1. Otherwise the key
			// stays unset and the next call starts another check. Its result is waited for.
			try {
				return (Boolean) new LockscreenCheckTask(ctx,holder).execute().get();
			} catch (Exception e) {
				return holder.getValue();
			}
		}
	}
}
