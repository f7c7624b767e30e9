/*
 * An SDK event named SDKLaunch with no fields of its own beyond what SDKEvent sets.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public class SDKLaunch extends SDKEvent {
    private static final String TAG = SDKLaunch.class.getSimpleName();

    private Context context;

    public SDKLaunch(Context context) {
        super(context, "SDKLaunch");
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
     * The copy is rebuilt from the stored context, so it gets fresh metadata, not this data.
     */
    private SDKLaunch duplicate() {
        SDKLaunch clone = new SDKLaunch(this.context);
        return clone;
    }
}
