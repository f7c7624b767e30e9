/*
 * An SDK event named PartnerEvent with no fields of its own beyond what SDKEvent sets.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public class PartnerEvent extends SDKEvent {
    private static final String TAG = PartnerEvent.class.getSimpleName();
    
	private Context context;

    public PartnerEvent(Context context) {
        super(context, "PartnerEvent");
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
     * The copy is rebuilt from the stored context, so it gets fresh metadata, not the source's
     * data.
     */
    private PartnerEvent duplicate() {
    	PartnerEvent clone = new PartnerEvent(this.context);
        return clone;
    }
}
