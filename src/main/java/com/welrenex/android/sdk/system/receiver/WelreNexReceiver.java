package com.welrenex.android.sdk.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.service.WelreNexService;

public class WelreNexReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent1) {
		logIntent("intent1", intent1);

		final Intent intent2 = new Intent(context, WelreNexService.class);
		logIntent("intent2", intent1);
		intent2.setAction(intent1.getAction());
		logIntent("intent1 action", intent1.getAction());
		if (intent1.getExtras() != null) {
		    logIntent("intent1 extras", intent1.getExtras());
		    intent2.putExtras(intent1.getExtras());
		}
		context.startService(intent2);
    }

    private void logIntent(final String message, final Object intent) {
    	// The message is only built; it is not written to the log
    	final StringBuilder logMessage = new StringBuilder();
		logMessage.append(message).append(": ").append(intent);
	}
}
