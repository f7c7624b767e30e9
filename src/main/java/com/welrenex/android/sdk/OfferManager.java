/*
 * Talks to the offer API and turns its answers into SDK actions. checkForOffers can check
 * eligibility first, then fetches placements under a fresh funnel id, logs each one received and
 * hands each Homepage placement to AdUtils.showPlacement. updateEligibility maps an eligibility
 * code to scheduling or cancelling the alarm, to activation logging and, for an eligible device,
 * to the terms screen. register sends the terms decision with a PUT. Instance methods need the
 * context constructor, because the no-argument one leaves context null.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the details about placements, and offers.
 */
public class OfferManager {

    private Context context;

    /**
     * Creates a manager bound to the given context.
     * 
     * @param context the context used for preferences, databases and activities
     */
    OfferManager(final Context context) {
        this.context = context;
    }

    /**
     * Each call creates a new funnel id for the steps it logs. Code 1 schedules the alarm; every
     * other code cancels it. For example, 4 logs ELIGIBLE and opens the terms screen, while an
     * unlisted code such as 7 reaches default and logs FAILED.
     */
    final void updateEligibility(int statusCode, String applicationId, String deviceId) {
        String funnelId = UUID.randomUUID().toString();
        // Read only in case 4, to pass the stored termsVersion to the terms screen, with "Default"
        // when none is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ANCHO_SDK_PREFS", 0);
        switch (statusCode) {
        case 1:
            WelreNexTracker.scheduleAlarm(context, false);
            break;
        case 2:
            WelreNexTracker.cancelAlarm(context);
            WelreNexTracker.logUserActivationStep(context, funnelId, "INELIGIBLE", "Ineligible");
            break;
        case 3:
            WelreNexTracker.logUserActivationStep(context, funnelId, "INELIGIBLE", "Unregistered");
            WelreNexTracker.cancelAlarm(context);
            break;
        case 4:
            WelreNexTracker.logUserActivationStep(context, funnelId, "ELIGIBLE", "Eligible");
            WelreNexTracker.cancelAlarm(context);
            // Opening creates the database if it does not exist yet. The handle only decides
            // whether to continue and is closed at once.
            SQLiteDatabase database = context.openOrCreateDatabase("webviewCache.db", 0, null);
            boolean cacheExists = database != null;
            if (database != null) {
                database.close();
            }
            if (cacheExists) {
                AppInfo appInfo = new AppInfo(deviceId, applicationId, "Active");
                String termsVersion = sharedPreferences.getString("termsVersion", "Default");
                Intent intent = new Intent(context, TermsAndConditionsActivity.class);
                intent.putExtra("applicationId", appInfo.getApplicationId());
                intent.putExtra("deviceId", appInfo.getDeviceId());
                intent.putExtra("status", appInfo.getStatus());
                intent.putExtra("funnelId", funnelId);
                intent.putExtra("termsVersion", termsVersion);
                
                // Required because the context may not be an Activity, and starting an activity
                // from a non-Activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            break;
        case 5:
            WelreNexTracker.cancelAlarm(context);
            WelreNexTracker.logUserActivationStep(context, funnelId, "INELIGIBLE", "Skipped");
            break;
        default:
            WelreNexTracker.cancelAlarm(context);
            WelreNexTracker.logUserActivationStep(context, funnelId, "FAILED", "Failed");
            break;
        }
    }
    
    /**
     * Returns 200 or throws APIException, which Placement's callers catch and turn into -1. The
     * status code goes into the registration URL: Placement passes 1 to accept and 5 to decline.
     */
    final int register(int statusCode, String acceptedTypes) throws APIException {
        ApiClient apiClient = new ApiClient(this.context);
        ApiUrls.getInstance(this.context).refreshDeviceId();
        // Uri.encode keeps characters such as '&' or spaces in the list inside a single query
        // value.
        String requestUrl = ApiUrls.getRegistrationUrl(null, String.valueOf(statusCode))
                + "&acceptedTypes=" + Uri.encode(acceptedTypes);
        ApiResponse response = apiClient.put(requestUrl);
        if (response.getStatusCode() != 200) {
            throw new APIException(requestUrl + " returned a status other than 200");
        }
        return response.getStatusCode();
    }

    OfferManager() {
    }

    /**
     * Builds one Placement per element of the placements array, in order, and logs a RECEIVE step
     * for each with the array size and index; for three elements the count is "3" and the indexes
     * run "0" to "2". A body without the key gives an empty list, and a malformed element throws
     * JSONException out of checkForOffers.
     */
    private static List<Placement> parsePlacements(JSONObject jsonObject, String funnelId, Context context)
            throws JSONException {
        List<Placement> placements = new ArrayList<Placement>();
        if (jsonObject.has("placements")) {
            JSONArray placementsArray = jsonObject.getJSONArray("placements");
            for (int i = 0; i < placementsArray.length(); i++) {
                JSONObject placementObject = placementsArray.getJSONObject(i);
                Placement placement = new Placement(placementObject);
                placements.add(placement);
                WelreNexTracker.logAdDeliveryStep(funnelId, "RECEIVE", String.valueOf(placementsArray.length()),
                        String.valueOf(i), String.valueOf(placement.getId()), String.valueOf(placement.getCampaignId()),
                        placement.getType(), placement.getCampaignName(), String.valueOf(placement.getAdvertiserId()),
                        placement.getAdvertiserName(), String.valueOf(placement.getTypeId()), context);
            }
        }
        return placements;
    }
    
    /**
     * position counts every placement, not only Homepage ones, so showPlacement gets the index in
     * the full list; for types [Other, Homepage] it is called once, with size 2 and position 1.
     */
    private static void notifyHomepagePlacements(List<Placement> placements, Context context, String funnelId) {
        int position = 0;
        for (Placement currentPlacement : placements) {
            // The constant comes first, so a placement with a null type is skipped instead of
            // failing.
            if ("Homepage".equalsIgnoreCase(currentPlacement.getType())) {
                AdUtils.showPlacement(context, funnelId, placements.size(), position, currentPlacement);
            }
            position++;
        }
    }
    
    /**
     * Pulls offers from the API
     * 
     * @param autoReactivation whether eligibility is checked first
     * @param context the current context
     */
    public static void checkForOffers(boolean autoReactivation, Context context) throws IOException, JSONException {
        // Starts at 1, so without autoReactivation the pull always runs; with it, any other result
        // cancels the alarm and skips the pull.
        int eligibilityStatus = 1;
        if (autoReactivation) {
            eligibilityStatus = EligibilityChecker.checkEligibility(context);
            if (eligibilityStatus != 1) {
                WelreNexTracker.cancelAlarm(context);
            }
        }

        String funnelId = UUID.randomUUID().toString();
        if (eligibilityStatus == 1) {
            ApiUrls apiUrls = ApiUrls.getInstance(context);
            apiUrls.refreshDeviceId();
            String requestUrl = apiUrls.getOfferCheckUrl(funnelId);
            WelreNexTracker.logAdDeliveryStep(funnelId, "PULL", "null", "null", "null", "null", "null", "null", 
                    "null", "null", "null", context);
            ApiClient apiClient = new ApiClient(context);
            ApiResponse response = apiClient.get(requestUrl);
            JSONObject jsonObject = response.getBody();
            int statusCode = response.getStatusCode();
            // 412 also cancels the alarm, but like any non-200 reply it is reported and its body
            // is still parsed below.
            if (statusCode == 412) {
                WelreNexTracker.cancelAlarm(context);
            }
            if (statusCode != 200) {
                WelrenexSDK.reportError(context, new APIException("checkForOffers() returned a status other than " +
                        "200: " + statusCode));
            }

            List<Placement> placements = parsePlacements(jsonObject, funnelId, context);
            notifyHomepagePlacements(placements, context, funnelId);
        }
    }
}
