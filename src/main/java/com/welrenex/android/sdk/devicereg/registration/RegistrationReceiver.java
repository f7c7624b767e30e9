/*
 * Handles the registration Intent by reading its status and campaign type ids, resolving the app
 * id and Android id, and passing all four to ActivationManager.sendActivation. ApiUrls.getInstance
 * has to run before ApiUrls.getAppId, and any failure along the way is reported to
 * AnalyticsTracker as an Error event instead of propagating.
 */
package com.welrenex.android.sdk.devicereg.registration;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.analytics.event.ErrorEvent;
import com.welrenex.android.sdk.system.api.ActivationManager;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.api.DeviceInfo;

import java.util.ArrayList;

public class RegistrationReceiver
{
	private static final String TAG = RegistrationReceiver.class.getSimpleName();

	private Context context;
	private int status;
	private ArrayList campaignTypeIds;
	private String deviceId;
	private String deviceToken;

	private ActivationManager registrar;


	public RegistrationReceiver(Context context)
	{
		this.context = context;
	}

	public final void handleIntent(Intent intent)
	{
		final String action = intent.getAction();

		if (action.equals("REGISTRATION")) {
			try {
				// status is -1 when the extra is absent. Any exception in this block, including a
				// wrong-typed extra, is caught, tracked as an Error and activation is skipped.
				status = intent.getIntExtra("status", -1);
				campaignTypeIds = (ArrayList) intent.getSerializableExtra("campaignTypeId");

				// Called for its side effect of setting up ApiUrls with this context before the
				// static getAppId call below; its return value is ignored.
				ApiUrls.getInstance(this.context);
				deviceId = ApiUrls.getAppId();
				deviceToken = DeviceInfo.getAndroidId(context);

				// A new ActivationManager is built for every intent and kept in the field.
				registrar = new ActivationManager(context);
				registrar.sendActivation(status, deviceId, deviceToken, campaignTypeIds);
			}
			catch (Exception e) {
				AnalyticsTracker.getInstance(context, "AnchoSDK").track(context, "Error", new ErrorEvent(context, e).getData(), null);
			}
		}
	}

}
