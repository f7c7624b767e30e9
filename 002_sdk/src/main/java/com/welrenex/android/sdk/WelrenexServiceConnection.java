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
	
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		sdk.serviceMessenger = new Messenger(service);
		final Bundle data = new Bundle();
		data.putString("status", "Attached.");
		sdk.notifyResultReceivers(data);
		try {
			final Message msg = Message.obtain(null, 1);
			msg.replyTo = sdk.messenger;
			sdk.serviceMessenger.send(msg);
		} catch (RemoteException e) {
			// Service has crashed; nothing to do.
		}
	}
	
	public final void onServiceDisconnected(final ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		sdk.serviceMessenger = null; 
		final Bundle data = new Bundle();
		data.putString("status", "Disconnected.");
		sdk.notifyResultReceivers(data);
	}
}
