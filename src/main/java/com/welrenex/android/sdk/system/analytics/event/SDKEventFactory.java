/*
 * Creates events by event name and partner, keeping the first instance made for each pair as a
 * prototype and serving later requests with that prototype's copyEvent. Only the AnchoSDK partner
 * maps event names to dedicated subclasses; any other pair gets a plain CommonMobileEvent.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class SDKEventFactory {
    private static final String TAG = SDKEventFactory.class.getSimpleName();

    /**
     * Keyed by "eventName-partnerName". The HashMap is unsynchronized; AnalyticsTracker reaches it
     * only from its synchronized sendEvent.
     */
    private static Map prototypes = new HashMap();

    /**
     * The first request for a pair returns the prototype object itself, and later ones get new
     * copies. For SDKLaunch and AnchoSDK, the first call returns the stored SDKLaunch and the
     * second returns a new SDKLaunch from its duplicate.
     */
    public static CommonMobileEvent create(Context context, String eventName, String partnerName) {
        CommonMobileEvent createdEvent = null;

        String classLabel = eventName + "-" + partnerName;
        if (!prototypes.containsKey(classLabel)) {
            createdEvent = createSDKEvent(context, eventName, partnerName);
            prototypes.put(classLabel, createdEvent);
        }
        else {
            createdEvent = ((CommonMobileEvent) prototypes.get(classLabel)).copyEvent();
        }
        return createdEvent;
    }

    /**
     * After clearing, the next request for each pair builds and stores a new prototype.
     */
    public static void clearPrototypes() {
    	prototypes.clear();
    }
    
    private static CommonMobileEvent createSDKEvent(Context context, String eventName, String partnerName) {
        CommonMobileEvent createdEvent;

        String classLabel = eventName + "-" + partnerName;
        if (classLabel.equals("SDKInstall-AnchoSDK")) {
            createdEvent = new SDKInstall(context);
        }
        else if (classLabel.equals("SDKLaunch-AnchoSDK")) {
            createdEvent = new SDKLaunch(context);
        }
        else if (classLabel.equals("UserActivationStep-AnchoSDK")) {
            createdEvent = new UserActivationStep(context);
        }
        else if (classLabel.equals("AdDeliveryStep-AnchoSDK")) {
            createdEvent = new AdDeliveryStep(context);
        }
        else if (classLabel.equals("PartnerEvent-AnchoSDK")) {
            createdEvent = new PartnerEvent(context);
        }
        else if (classLabel.equals("Error-AnchoSDK")) {
            createdEvent = new ErrorEvent(context);
        }
        else {
            // For pairs with no dedicated class, the application name is the partner name, unlike
            // SDKEvent types, which always use AnchoSDK.
            createdEvent = new CommonMobileEvent(context, partnerName, eventName);
        }

        return createdEvent;
    }
}
