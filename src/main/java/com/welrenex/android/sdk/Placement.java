/*
 * Holds one offer placement parsed from the API's JSON, and also carries the static calls that
 * record the user's terms decision. The JSON constructor copies each known key that is present
 * into a field. acceptTerms and declineTerms each register through a new OfferManager and catch
 * any failure. They return 1 or 5 on a 200 reply and -1 otherwise, reporting each failure through
 * WelrenexSDK.reportError.
 */
package com.welrenex.android.sdk;

import android.content.Context;

import com.welrenex.android.sdk.system.exception.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public class Placement {
    private int id;
    private String type;
    private String destinationUrl;
    private int advertiserId;
    private String advertiserName;
    private int campaignId;
    private String campaignName;
    private int typeId;

    /**
     * Leaves every field at its default value: 0 for ints and null for strings.
     */
    Placement() {
    }
    
    /**
     * register either returns 200 or throws, so status stays 0 after any exception, and the else
     * branch then reports a second error naming status 0.
     */
    static int acceptTerms(Context context, String acceptedTypes, String funnelId) {
        int status = 0;
        try {
            OfferManager offerManager = new OfferManager(context);
            // Registration status 1 marks acceptance, and acceptedTypes goes through to the
            // request unchanged.
            status = offerManager.register(1, acceptedTypes);
        } catch (Exception e) {
            e.printStackTrace();
            WelrenexSDK.reportError(context, e);            
        }
        // For example, a 500 reply makes register throw, so status stays 0 and the caller gets -1
        // after an APIException message ending in ": 0".
        if (status == 200) {
            WelreNexTracker.logUserActivationStep(context, funnelId, "EULA_ACCEPT", "ACCEPT_TERMS");
            return 1;
        } else {
            WelrenexSDK.reportError(context, new APIException("ACCEPT_TERMS: register() returned a status other than " +
                    "200: " + status));
            return -1;
        }
        
    }
    
    /**
     * Follows the same flow as acceptTerms, but registers with status code 5 and an empty
     * accepted types string. Returns 5 on success and -1 otherwise.
     */
    static int declineTerms(Context context, String funnelId) {
        int status = 0;
        try {
            OfferManager offerManager = new OfferManager(context);
            status = offerManager.register(5, "");
        } catch (Exception e) {
            e.printStackTrace();
            WelrenexSDK.reportError(context, e);            
        }
        if (status == 200) {
            WelreNexTracker.logUserActivationStep(context, funnelId, "EULA_DENY", "DECLINE_TERMS");
            return 5;
        } else {
            WelrenexSDK.reportError(context, new APIException("DECLINE_TERMS: register() returned a status other " +
                    "than 200: " + status));
            return -1;
        }
        
    }

    /**
     * Each key is optional because has() is checked first, so a missing key keeps the field's
     * default. A present int key whose value is not a number throws JSONException, which
     * parsePlacements lets propagate.
     */
    public Placement(JSONObject placement) throws JSONException {
        if (placement.has("id")) {
            this.id = placement.getInt("id");
        }
        if (placement.has("type")) {
            this.type = placement.getString("type");
        }
        if (placement.has("typeId")) {
            this.typeId = placement.getInt("typeId");
        }
        if (placement.has("icon")) {
            placement.getString("icon");
        }
        if (placement.has("destinationUrl")) {
            this.destinationUrl = placement.getString("destinationUrl");
        }
        if (placement.has("title")) {
            placement.getString("title");
        }
        if (placement.has("advertiserId")) {
            this.advertiserId = placement.getInt("advertiserId");
        }
        if (placement.has("advertiserName")) {
            this.advertiserName = placement.getString("advertiserName");
        }
        if (placement.has("campaignId")) {
            this.campaignId = placement.getInt("campaignId");
        }
        if (placement.has("campaignName")) {
            this.campaignName = placement.getString("campaignName");
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Null when the JSON had no type; OfferManager compares it, ignoring case, with "Homepage" to
     * decide which placements to show.
     */
    public String getType() {
        return this.type;
    }

    public String getDestinationUrl() {
        return this.destinationUrl;
    }

    public int getAdvertiserId() {
        return this.advertiserId;
    }

    public String getAdvertiserName() {
        return this.advertiserName;
    }

    public int getCampaignId() {
        return this.campaignId;
    }

    public String getCampaignName() {
        return this.campaignName;
    }

    public int getTypeId() {
        return this.typeId;
    }
}
