/*
 * Handles the accept-terms Intent by recording acceptance through TermsManager. When campaign type
 * 9 is among the accepted types, it also sets up the lock screen and persists a flag. It then
 * reports the TermsManager result and the accepted types to each client Messenger, and any client
 * whose send throws RemoteException is dropped from the shared list.
 */
package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welrenex.android.sdk.system.api.LockScreenUtils;
import com.welrenex.android.sdk.system.api.TermsManager;

import java.util.ArrayList;

public class AcceptTermsReceiver
{
	private static final String TAG = AcceptTermsReceiver.class.getSimpleName();

	private Context context;
	private int result;
	private ArrayList acceptedTypes = new ArrayList();
	private String funnelId;
	private final ArrayList messengers;


	public AcceptTermsReceiver(Context context, ArrayList messengers)
	{
		this.context = context;
		this.messengers = messengers;
	}

	public final void handleIntent(Intent intent)
	{
		final String action = intent.getAction();

		if (action.equals("ACCEPT_TERMS")) {
			SharedPreferences prefs;

			// Replaces the field's initial empty list, and becomes null if the extra is absent,
			// hence the null check below.
			acceptedTypes = ((ArrayList)intent.getSerializableExtra("acceptedTypes"));
			this.funnelId = intent.getStringExtra("funnelId");

			result = TermsManager.acceptTerms(context, acceptedTypes, funnelId);

			// Accepting campaign type 9 sets up the lock screen
			if (acceptedTypes != null && acceptedTypes.size() > 0 && acceptedTypes.contains(9)) {
				LockScreenUtils.setupLockScreen(context);
				prefs = this.context.getSharedPreferences("ANCHO_SDK_PREFS", 0);
				// commit writes synchronously, so the flag is stored before clients are notified.
				prefs.edit().putBoolean("lockScreenInstalled", true).commit();
			}
			notifyClients(result, acceptedTypes);
		}
	}

	private void notifyClients(int result, ArrayList campaignTypeIds)
	{
		for (int i = messengers.size() - 1; i >= 0; i--) {
			try {
				Messenger messenger = (Messenger) messengers.get(i);
				Message msg = Message.obtain(null, 4);
				Bundle bundle = new Bundle();
				bundle.putInt("response", result);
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
