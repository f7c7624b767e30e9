/*
 * Re-arms the SDK alarm after the device reboots; WelreNexService builds one of these for each
 * boot intent it receives.
 */
package com.welrenex.android.sdk.system.service;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.offer.ApiClient;

public class BootCompletedHandler {
	private static final String TAG = BootCompletedHandler.class.getSimpleName();
	private Context context;

	public BootCompletedHandler(final Context context) {
		this.context = context;
	}

	public final void handleBootIntent(final Intent intent) {
		final String action = intent.getAction();
		// Only the boot action is acted on; any other action returns without effect.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Schedule the alarm again after the device rebooted
		    ApiClient.startAlarm(context, true);
		}
	}
}
