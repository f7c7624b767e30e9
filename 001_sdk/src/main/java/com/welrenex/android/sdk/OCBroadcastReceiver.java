package com.welrenex.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Intent Receiver that starts the service.
 */
public class OCBroadcastReceiver extends BroadcastReceiver {
	public final void onReceive(Context context, Intent intent) {
		Log.d("OCBroadcastReceiver", "intent1: " + intent);
		Intent intent1 = new Intent(context, OCService.class);
		Log.d("OCBroadcastReceiver", "intent2: " + intent);
		intent1.setAction(intent.getAction());
		Log.d("OCBroadcastReceiver", "intent1 action: " + intent.getAction().toString());
		if (intent.getExtras() != null) {
			Log.d("OCBroadcastReceiver", "intent1 extras: " + intent.getExtras());
			intent1.putExtras(intent.getExtras());
		}
		context.startService(intent1);
	}
}
