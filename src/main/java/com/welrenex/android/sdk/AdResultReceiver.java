package com.welrenex.android.sdk;

import android.os.Bundle;

/**
 * <code>AdResultReceiver</code> is an interface used for callback by methods in
 * <p>
 * {@link WelrenexSDK} that require asynchronous response. Clients of the
 * <code>WelrenexSDK</code> that want to be notified of responses from these
 * methods should implement this interface and register an instance of
 * <p>
 * the class for a listener using {@link WelrenexSDK#registerForResults(AdResultReceiver)}.
 */
public interface AdResultReceiver {

    /**
     * Called by WelrenexSDK to pass the results of an action.
     *
     * @param bundle
     *            A <code>Bundle</code> which contains the result of the action
     */
    public void onResultReceived(Bundle bundle);
}
