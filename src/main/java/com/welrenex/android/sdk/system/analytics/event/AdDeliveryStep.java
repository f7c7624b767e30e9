/*
 * An SDK event named AdDeliveryStep with no fields of its own beyond what SDKEvent sets.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public final class AdDeliveryStep extends SDKEvent {
    private static final String TAG = AdDeliveryStep.class.getSimpleName();

    private Context context;

    public AdDeliveryStep(Context context) {
        super(context, "AdDeliveryStep");
        this.context = context;
    }

    @Override
    public final SDKEvent copy() {
        return duplicate();
    }

    @Override
    public final CommonMobileEvent copyEvent() {
        return duplicate();
    }
    
    
    @Override
    public final Object clone() {
        return duplicate();
    }

	/**
	 * Builds a new event from the stored context alone, so the copy gets a fresh id, random value
	 * and timestamps rather than the source's data map.
	 */
	private AdDeliveryStep duplicate() {
        AdDeliveryStep clone = new AdDeliveryStep(this.context);
        return clone;
    }
}
