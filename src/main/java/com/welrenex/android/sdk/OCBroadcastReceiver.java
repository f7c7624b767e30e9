/*
 * Relays every broadcast it receives to OCService, keeping the same action and extras, so the
 * service decides what each one means.
 */
package com.welrenex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver for Boot and intervals. Starts needed service.
 *
 */
public class OCBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final Intent serviceIntent = new Intent(context, OCService.class);
		serviceIntent.setAction(intent.getAction());
		// Extras are copied only when the broadcast has any.
		if (intent.getExtras() != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		context.startService(serviceIntent);
	}
}
