package com.welrenex.android.sdk.appwall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welrenex.android.sdk.AdUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Handles PREFETCH_APP_WALL: fetches the app wall status and replies to every client as message
 * code 8 with "success" and, when available, the app wall "url" and its RFC-1123 "expires".
 */
public class PrefetchHandler {

	private Context context;
	private final ArrayList messengers;

	public PrefetchHandler(Context context, ArrayList messengers) {
		this.context = context;
		this.messengers = messengers;
	}

	public final void handleIntent(Intent intent) {
		if ("PREFETCH_APP_WALL".equals(intent.getAction())) {
			Bundle status = AdUtils.fetchAdStatus(UUID.randomUUID().toString(), context);
			Bundle reply = new Bundle();
			reply.putBoolean("success", status.getInt("status") == 1);
			if (status.containsKey("url")) {
				reply.putString("url", status.getString("url"));
			}
			if (status.containsKey("expires")) {
				reply.putString("expires", status.getString("expires"));
			}
			// Walks backwards so a dead client can be removed without skipping the next one.
			for (int i = messengers.size() - 1; i >= 0; i--) {
				try {
					Message msg = Message.obtain(null, 8);
					msg.setData(reply);
					((Messenger) messengers.get(i)).send(msg);
				} catch (RemoteException e) {
					messengers.remove(i);
				}
			}
		}
	}
}
