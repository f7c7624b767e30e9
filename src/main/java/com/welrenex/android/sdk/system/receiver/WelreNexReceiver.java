/*
 * Forwards every broadcast it receives to WelreNexService. It starts the service with a new
 * explicit intent that carries the same action and any extras, so the real work happens in the
 * service and not in onReceive.
 */
package com.welrenex.android.sdk.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.service.WelreNexService;

public class WelreNexReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
		logIntent("intent", intent);

		final Intent serviceIntent = new Intent(context, WelreNexService.class);
		logIntent("service intent", intent);
		// The service routes on this action string, so it must match the broadcast's action
		// exactly.
		serviceIntent.setAction(intent.getAction());
		logIntent("intent action", intent.getAction());
		if (intent.getExtras() != null) {
		    logIntent("intent extras", intent.getExtras());
		    serviceIntent.putExtras(intent.getExtras());
		}
		context.startService(serviceIntent);
    }

    private void logIntent(final String message, final Object intent) {
    	// The message is only built; it is not written to the log
    	final StringBuilder logMessage = new StringBuilder();
		logMessage.append(message).append(": ").append(intent);
	}
}
