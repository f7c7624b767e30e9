/*
 * Asks the server whether this device is eligible, stores identifiers from the reply in the
 * "ANCHO_SDK_PREFS" preferences and forwards the outcome. checkEligibility refreshes the device id
 * in ApiUrls, issues the GET and hands a 200 reply to saveResponse. It then sends the status and
 * raw body to OCService; any other status code becomes an APIException. Every failure, checked or
 * not, leaves through sneakyThrow without being declared. statusName maps the numeric codes to
 * readable labels.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EligibilityChecker {
	/**
	 * Status codes from the eligibility reply, keyed as boxed Integers; statusName returns null
	 * for any code not listed here.
	 */
	private static final Map statusNames = new HashMap();

	static {
		statusNames.put(1, "Active");
		statusNames.put(2, "Ineligible");
		statusNames.put(3, "Unregistered");
		statusNames.put(4, "Eligible");

		statusNames.put(5, "Skipped");
		statusNames.put(-1, "Failed");
	}

	private static void saveResponse(final ApiResponse response, final int status, final Context context) {
		JSONObject respBody = response.getBody();
		SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Each optional field is stored on its own, so a malformed value only skips that field
		// after being reported; the other fields are still saved.
		if (respBody.has("deviceId")) {
			try {
				editor.putInt("deviceId", respBody.getInt("deviceId")).commit();
			} catch (JSONException e) {
				e.printStackTrace();
				WelrenexSDK.reportError(context, e);
			}
		}

		if (respBody.has("testId")) {
			try {
				editor.putInt("testId", respBody.getInt("testId")).commit();
			} catch (JSONException e) {
				e.printStackTrace();
				WelrenexSDK.reportError(context, e);
			}
		}

		if (respBody.has("trackId")) {
			try {
				editor.putInt("trackId", respBody.getInt("trackId")).commit();
			} catch (JSONException e) {
				e.printStackTrace();
				WelrenexSDK.reportError(context, e);
			}
		}

		// Only the nested "terms" entry of userExperience is kept, under the key termsVersion.
		if (respBody.has("userExperience")) {
			try {
				JSONObject user_exp = respBody.getJSONObject("userExperience");

				if (user_exp.has("terms")) {
					editor.putString("termsVersion", user_exp.getString("terms")).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				WelrenexSDK.reportError(context, e);
			}
		}

		// Status 4 is "Eligible"
		if (status == 4) {
			// Read back after the commits above, so ids from this reply win; 999 is used when a
			// key was never stored.
			int testId = prefs.getInt("testId", 999);
			int trackId = prefs.getInt("trackId", 999);
			// With testId 12 and trackId 3, this gives {"WelrenexSDK" : { "12":"3" } }.
			String turnonPayload = String.format("{\"WelrenexSDK\" : { \"%s\":\"%s\" } }", testId, trackId);
			TrackerFactory.get(context).getTracker().setGroup(turnonPayload);
		}
	}

	static int checkEligibility(final Context context) {
		try {
			final ApiClient apiClient = new ApiClient(context);
			// Construction fills the static values that getEligibilityUrl reads, so it must come
			// first, and the stored device id is read each time.
			ApiUrls.getInstance(context).refreshDeviceId();
			ApiResponse response = apiClient.get(ApiUrls.getEligibilityUrl());
			if (response.getStatusCode() == 200) {
				// A missing or non-integer eligibilityStatus throws JSONException here, before
				// anything is saved or sent to the service.
				final int eligibility = response.getBody().getInt("eligibilityStatus");
				saveResponse(response, eligibility, context);

				String body = response.getBody().toString();

				// The service receives the status as an int extra and the whole reply as a JSON
				// string.
				final Intent intent = new Intent(context, OCService.class);
				intent.setAction("SEND_ELIGIBILITY_RESPONSE");
				intent.putExtra("eligibility", eligibility);
				intent.putExtra("body", body);
				context.startService(intent);

				return eligibility;
			} else {
				throw new APIException("checkEligibility() returned a status other than 200: "
						+ response.getStatusCode());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static String statusName(final int status) {
		return (String) statusNames.get(status);
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
