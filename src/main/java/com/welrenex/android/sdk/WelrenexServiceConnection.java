/*
 * Shared by both of the SDK's bindings: on connect it stores the service's Messenger, reports
 * "Attached." and registers the reply messenger; on disconnect it clears it.
 */
package com.welrenex.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

final class WelrenexServiceConnection implements ServiceConnection {

    private WelrenexSDK sdk;

    WelrenexServiceConnection(final WelrenexSDK sdk) {
        this.sdk = sdk;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Both bindings use this one connection, so this holds whichever service connected last.
        sdk.serviceMessenger = new Messenger(binder);

        final Bundle b = new Bundle();
        b.putString("status", "Attached.");
        sdk.notifyResult(b);

        try {
            // Register the reply messenger with the service
            final Message msg = Message.obtain(null, 1);
            msg.replyTo = sdk.replyMessenger;
            sdk.serviceMessenger.send(msg);

        } catch (final RemoteException e) {
            // service is gone
        }
    }

    public final void onServiceDisconnected(final ComponentName name) {
        sdk.serviceMessenger = null;

        final Bundle b = new Bundle();
        b.putString("status", "Disconnected.");
        sdk.notifyResult(b);
    }
}
