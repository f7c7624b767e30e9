/*
 * Relays an eligibility result carried by an Intent to each client Messenger, after caching the
 * eligibility, body and campaign type ids in fields. The messengers list is shared with the
 * caller, and any client whose send throws RemoteException is removed from it.
 */
package com.welrenex.android.sdk.devicereg.eligibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class EligibilityResponseReceiver
{
	private static final String TAG = EligibilityResponseReceiver.class.getSimpleName();

	private final ArrayList messengers;
	private int eligibility;
	private String body;
	private ArrayList campaignTypeIds;


	public EligibilityResponseReceiver(Context context, ArrayList messengers)
	{
		this.messengers = messengers;
	}

	public final void handleIntent(Intent intent)
	{
		final String action = intent.getAction();

		if (action.equals("SEND_ELIGIBILITY_RESPONSE")) {
			// -1 is used when the extra is absent, and that value is forwarded unchanged.
			this.eligibility = intent.getIntExtra("eligibility", -1);
			this.body = intent.getStringExtra("body");
			this.campaignTypeIds = (ArrayList) intent.getSerializableExtra("campaignTypeId");

			// Walk backwards so dead clients can be removed while iterating
			for (int i = messengers.size() - 1; i >= 0; i--) {
				try {
					Messenger messenger = (Messenger) messengers.get(i);
					// Message code 3 carries the three cached values; a null campaign type list is
					// put as it is.
					Message msg = Message.obtain(null, 3);
					Bundle bundle = new Bundle();
					bundle.putInt("response", eligibility);
					bundle.putString("eligibility_body", body);
					bundle.putSerializable("campaignTypeId", campaignTypeIds);
					msg.setData(bundle);
					messenger.send(msg);
				}
				catch (RemoteException e) {
					messengers.remove(i);
				}
			}
		}
	}
}
