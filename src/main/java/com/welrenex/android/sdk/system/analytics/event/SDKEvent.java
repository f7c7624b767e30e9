/*
 * Event for the AnchoSDK application that adds the installing store, its category and the hosting
 * app's id and version to the base metadata, and can take caller-supplied attributes. Every copy
 * method goes through copy, which subclasses override to return their own type.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

import com.welrenex.android.sdk.system.api.ActivationDetails;
import com.welrenex.android.sdk.system.api.SdkUtils;

import java.util.Map;

public class SDKEvent extends CommonMobileEvent {
    private static final String TAG = SDKEvent.class.getSimpleName();

	public SDKEvent(Context context, String eventName) {
        // Every SDKEvent reports AnchoSDK as its application name, whichever partner requested it.
        super(context, "AnchoSDK", eventName);
        this.data.put("store", ActivationDetails.getInstallerStore(context));
        this.data.put("storeCategory", ActivationDetails.getCategory(context));
        this.data.put("hostingApplicationId", SdkUtils.getAppId(context));
        this.data.put("hostingApplicationVersion", ActivationDetails.getVersionName(context));
    }

    /**
     * Caller attributes overwrite metadata under the same key; null means no attributes.
     */
    public final void setPartnerAttributes(Map eventAttributes) {
        if (eventAttributes != null) {
            this.data.putAll(eventAttributes);
        }
    }

	/**
	 * Rebuilds from context and event name, so fields added after construction, such as partner
	 * attributes, are not copied.
	 */
	public SDKEvent copy() {
		SDKEvent clone = new SDKEvent(this.context, this.eventName);
		return clone;
	}

	@Override
    public CommonMobileEvent copyEvent() {
		return copy();
	}
	
	@Override
    public Object clone() {
        return copy();
    }

	@Override
    public final String toString() {
		return "=> SDKEvent: " + this.data.toString();
	}
}
