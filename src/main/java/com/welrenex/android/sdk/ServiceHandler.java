/*
 * Keeps OCService's list of reply targets current from incoming messages, keyed by each message's
 * replyTo messenger.
 */
package com.welrenex.android.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Registers (1) and unregisters (2) the clients OCService replies to.
 */
final class ServiceHandler extends Handler {

	private final OCService service;

	ServiceHandler(final OCService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			service.clients.add(msg.replyTo);
			break;
		case 2:
			service.clients.remove(msg.replyTo);
			break;
		default:
			// Other codes get Handler's default handling, which ignores them.
			super.handleMessage(msg);
		}
	}
}
