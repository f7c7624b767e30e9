/*
 * Calls the eligibility endpoint and handles only an HTTP 200 reply. It stores parts of the JSON
 * body in the ANCHO_SDK_PREFS preferences, pulls out the accepted ad type ids, and passes the
 * status, the raw body and the id list to WelreNexService in an Intent. saveEligibilityResponse
 * runs before the service is started. It commits the device id and then makes ApiUrls reread it,
 * so URLs built afterwards carry that id. The statusNames table only maps the SDK's eligibility
 * constants to names for getStatusName.
 */
package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welrenex.android.sdk.WelrenexSDK;
import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;
import com.welrenex.android.sdk.system.service.WelreNexService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles API for checking eligibility.
 * 
 * 
 */
public final class EligibilityChecker {

	/** Eligibility statuses. */
	private static final Map<Integer, String> statusNames = new HashMap<Integer, String>();

	static {
		// Keys are the WelrenexSDK eligibility constants; any status with no entry here makes
		// getStatusName return null.
		statusNames.put(WelrenexSDK.ELIGIBILITY_ACTIVE, "Active");
		statusNames.put(WelrenexSDK.ELIGIBILITY_INELIGIBLE, "Ineligible");
		statusNames.put(WelrenexSDK.ELIGIBILITY_UNREGISTERED, "Unregistered");
		statusNames.put(WelrenexSDK.ELIGIBILITY_ELIGIBLE, "Eligible");
		statusNames.put(WelrenexSDK.ELIGIBILITY_SKIPPED, "Skipped");
		statusNames.put(WelrenexSDK.ELIGIBILITY_FAILED, "Failed");
	}

	/**
	 * This method saves the eligibility response fields to the preferences and
	 * sends the test and track ids to analytics when it is Eligible only.
	 * 
	 * @param response
	 *            : ApiResponse
	 * @param status
	 *            : Status
	 * @param context
	 *            : Context
	 */
	private static void saveEligibilityResponse(ApiResponse response,
			int status, Context context) {

		JSONObject object = response.getBody();
		SharedPreferences prefs = context.getSharedPreferences(
				"ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The device id is committed before refreshDeviceId runs, because refreshDeviceId reads it
		// back from these same preferences. A non-integer value throws, is reported as an Error
		// event and leaves the stored id as it was.
		if (object.has("deviceId")) {
			try {
				editor.putInt("deviceId", object.getInt("deviceId")).commit();
				// Refresh deviceId in ApiUrls.
				ApiUrls.getInstance(context).refreshDeviceId();
			} catch (JSONException e) {

				HashMap<String, String> params = new HashMap<String, String>();
				String eventName = e.getClass().getSimpleName();
				String description = e.getMessage();
				params.put("errorCode", eventName);
				params.put("errorMessage", description);
				AnalyticsTracker.getInstance(context,
						"AnchoSDK").track(context,
						"Error", params, null);

			}
		}

		// The stored testId and trackId feed the analytics session fields set below, and
		// ApiUrls.getOfferCheckUrl appends a stored trackId as test_track_id.
		if (object.has("testId")) {
			try {
				editor.putInt("testId", object.getInt("testId")).commit();
			} catch (JSONException e) {

				HashMap<String, String> params = new HashMap<String, String>();
				String eventName = e.getClass().getSimpleName();
				String description = e.getMessage();
				params.put("errorCode", eventName);
				params.put("errorMessage", description);
				AnalyticsTracker.getInstance(context,
						"AnchoSDK").track(context,
						"Error", params, null);

			}
		}
		if (object.has("trackId")) {
			try {
				editor.putInt("trackId", object.getInt("trackId")).commit();
			} catch (JSONException e) {

				HashMap<String, String> params = new HashMap<String, String>();
				String eventName = e.getClass().getSimpleName();
				String description = e.getMessage();
				params.put("errorCode", eventName);
				params.put("errorMessage", description);
				AnalyticsTracker.getInstance(context,
						"AnchoSDK").track(context,
						"Error", params, null);

			}
		}

		// Only the terms field of userExperience is kept, under termsVersion; a userExperience
		// that is not a JSON object is reported as an Error event.
		if (object.has("userExperience")) {
			try {
				JSONObject experience = object.getJSONObject("userExperience");
				if (experience.has("terms")) {
					editor.putString("termsVersion",
							experience.getString("terms")).commit();
				}
			} catch (JSONException e) {

				HashMap<String, String> params = new HashMap<String, String>();
				String eventName = e.getClass().getSimpleName();
				String description = e.getMessage();
				params.put("errorCode", eventName);
				params.put("errorMessage", description);
				AnalyticsTracker.getInstance(context,
						"AnchoSDK").track(context,
						"Error", params, null);
			}
		}

		// An entry is read only if it holds a type object that itself has a type key; that
		// object's id then decides the flag. Id 9 stores the lockscreen flag, id 3 the homepage
		// flag, and other ids are passed over. A JSONException, for example an inner object
		// without an id, ends the loop, so entries after it are not read.
		if (object.has("adTypeAcceptedIds")) {
			try {
				JSONArray typeIdArray = object.getJSONArray("adTypeAcceptedIds");
				for (int i = 0; i < typeIdArray.length(); i++) {
					JSONObject jsonObject = typeIdArray.getJSONObject(i);
					if (jsonObject.has("type")) {
						JSONObject typeObject = jsonObject.getJSONObject("type");
						if (typeObject.has("type")) {
							int id = typeObject.getInt("id");
							if (id == 9) {
								editor.putString("isLockScreenEnabled", "lockscreen");
								editor.commit();
							} else if (id == 3) {
								editor.putString("isHomePageEnabled", "homepage");
								editor.commit();
							}
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only an Eligible status publishes the ids, and a missing id defaults to 999. With testId
		// 5 and trackId 7 the anxg value becomes {"WelrenexSDK" : { "5":"7" } }.
		if (status == WelrenexSDK.ELIGIBILITY_ELIGIBLE) {
			int testId = prefs.getInt("testId", 999);
			int trackId = prefs.getInt("trackId", 999);
			String anxg = String.format(
					"{\"WelrenexSDK\" : { \"%s\":\"%s\" } }", testId, trackId);
			HashMap<String, String> analyticsParams = new HashMap<String, String>();
			analyticsParams.put("anxg", anxg);
			AnalyticsTracker.getInstance(context, "AnchoSDK")
					.setSessionFields(analyticsParams,
							"AnchoSDK");
		}
	}

	/**
	 * Method is to fetch campaign ad type for Eligibility.
	 * 
	 * @param response
	 *            : ApiResponse
	 * @return ArrayList.
	 */
	private static final ArrayList<Integer> parseCampaignTypes(
			ApiResponse response) {
		// Walks adTypeAcceptedIds the same way saveEligibilityResponse does and keeps every id in
		// response order, duplicates included. The list is empty when the key is absent, and it
		// holds the ids read so far if a JSONException ends the loop.
		final JSONObject object = response.getBody();
		final ArrayList<Integer> typeIdList = new ArrayList<Integer>();
		if (object.has("adTypeAcceptedIds")) {
			try {
				JSONArray typeIdArray = object.getJSONArray("adTypeAcceptedIds");
				for (int i = 0; i < typeIdArray.length(); i++) {
					JSONObject jsonObject = typeIdArray.getJSONObject(i);
					if (jsonObject.has("type")) {
						JSONObject typeObject = jsonObject.getJSONObject("type");
						if (typeObject.has("type")) {
							int id = typeObject.getInt("id");
							typeIdList.add(id);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
		return typeIdList;
	}

	/**
	 * This method checks the eligibility with the server and passes the
	 * response on to WelreNexService.
	 * 
	 * @param context
	 * @return int
	 */
	public static final int checkEligibility(final Context context)
			throws IOException, JSONException, APIException, URISyntaxException {
		ApiClient client = new ApiClient(context);
		// Going through getInstance makes sure the ApiUrls constructor has filled the device and
		// app fields that the static eligibility URL builder reads.
		String url = ApiUrls.getInstance(context).getEligibilityUrl();
		ApiResponse response = client.get(url);
		// Any status other than 200 skips storage and the service call and ends in the
		// APIException below.
		if (response.getStatusCode() == 200) {
			JSONObject object = response.getBody();
			// A body without an integer eligibilityStatus throws JSONException to the caller
			// before anything is saved.
			int status = object.getInt("eligibilityStatus");
			EligibilityChecker.saveEligibilityResponse(response, status,
					context);
			String body = response.getBody().toString();
			ArrayList<Integer> campaignTypeId = EligibilityChecker
					.parseCampaignTypes(response);
			// The service receives the status, the body text and the id list. For example, the
			// list is [3, 9] when both homepage and lockscreen ads are accepted.
			Intent intent = new Intent(context, WelreNexService.class);
			intent.setAction("SEND_ELIGIBILITY_RESPONSE");
			intent.putExtra("eligibility", status);
			intent.putExtra("body", body);
			intent.putExtra("campaignTypeId", campaignTypeId);
			context.startService(intent);
			return status;
		}
		throw new APIException(
				"checkEligibility() returned a status other than 200: "
						+ response.getStatusCode());

	}

	/**
	 * Getting Name of Status.
	 * 
	 * @param status : Sttaus
	 * @return STring.
	 */
	public static final String getStatusName(int status) {
		return statusNames.get(status);
	}

}
