/*
 * Handles the decline-terms Intent by passing its funnel id and accepted types to
 * TermsManager.declineTerms, then sending the returned result to every client Messenger as message
 * code 5. The messengers list is shared with the caller and loses any client whose send throws
 * RemoteException.
 */
package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welrenex.android.sdk.system.api.TermsManager;

import java.util.ArrayList;

public class DeclineTermsReceiver
{
	private static final String TAG = DeclineTermsReceiver.class.getSimpleName();

	private Context context;
	private String funnelId;
	private ArrayList acceptedTypes;

	private final ArrayList messengers;
	private int result;


	public DeclineTermsReceiver(Context context, ArrayList messengers)
	{
		this.context = context;
		this.messengers = messengers;
	}

	public final void handleIntent(Intent intent)
	{
		final String action = intent.getAction();

		if (action.equals("DECLINE_TERMS")) {
			funnelId = intent.getStringExtra("funnelId");
			acceptedTypes = ((ArrayList)intent.getSerializableExtra("acceptedTypes"));

			// The arguments here come as funnel id then types, the reverse of the acceptTerms
			// call.
			this.result = TermsManager.declineTerms(this.context, this.funnelId, this.acceptedTypes);

			notifyClients(this.result);
		}
	}


	private void notifyClients(int result)
	{
		// Iterating from the end means that removing index i leaves the indices still to visit
		// unchanged.
		for (int i = this.messengers.size() - 1; i >= 0; i--) {
			try {
				Messenger messenger = (Messenger)this.messengers.get(i);
				Message msg = Message.obtain(null, 5);
				Bundle bundle = new Bundle();
				bundle.putInt("response", result);
				msg.setData(bundle);
				messenger.send(msg);
			}
			catch (RemoteException e) {
				this.messengers.remove(i);
			}
		}
	}

}
