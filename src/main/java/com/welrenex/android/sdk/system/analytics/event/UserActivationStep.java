/*
 * An SDK event named UserActivationStep with no fields of its own beyond what SDKEvent sets.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public class UserActivationStep extends SDKEvent {
    private static final String TAG = UserActivationStep.class.getSimpleName();

    private Context context;

    public UserActivationStep(Context context) {
        super(context, "UserActivationStep");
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
     * The copy is rebuilt from the stored context, so it gets a fresh id and timestamps, not the
     * source's data.
     */
    private UserActivationStep duplicate() {
        UserActivationStep clone = new UserActivationStep(this.context);
        return clone;
    }
}
