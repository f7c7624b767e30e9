/*
 * An SDK event named SDKInstall with no fields of its own beyond what SDKEvent sets.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public class SDKInstall extends SDKEvent {
    private static final String TAG = SDKInstall.class.getSimpleName();

    private Context context;

    public SDKInstall(Context context) {
        super(context, "SDKInstall");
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
    private SDKInstall duplicate() {
        SDKInstall clone = new SDKInstall(this.context);
        return clone;
    }
}
