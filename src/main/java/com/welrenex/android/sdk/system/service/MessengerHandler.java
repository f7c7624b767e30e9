/*
 * Runs on the service side of the Messenger and keeps WelreNexService's clients list current:
 * REQUEST_REGISTER adds the sender's replyTo Messenger and REQUEST_UNREGISTER removes it.
 */
package com.welrenex.android.sdk.system.service;

import android.os.Handler;
import android.os.Message;

/**
 * Handles communication between the {@link WelreNexService} and clients
 */
final class MessengerHandler extends Handler {
    public static final int REQUEST_REGISTER = 1;
	public static final int REQUEST_UNREGISTER = 2;

    /**
     * The what code sendAdStatus uses for advert results sent back to clients.
     */
    public static final int RESPONSE_ADVERT_DATA = 6;

	private WelreNexService service;

	MessengerHandler(final WelreNexService service) {
		super();
		this.service = service;
    }

	@Override
	public final void handleMessage(final Message msg) {
	    switch (msg.what) {
		case REQUEST_REGISTER:
		    // A client that registers twice is stored twice and gets each reply twice, while one
		    // unregister removes only one copy.
		    service.clients.add(msg.replyTo);
		    break;

		case REQUEST_UNREGISTER:
		    service.clients.remove(msg.replyTo);
		    break;

		default:
		    super.handleMessage(msg);
	    }
	}
}
