/*
 * An SDK event named Error whose two-argument form also records the exception's message under
 * errorMessage.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

public class ErrorEvent extends SDKEvent {
	@SuppressWarnings("unused")
	private static final String TAG = ErrorEvent.class.getSimpleName();

	public ErrorEvent(Context context) {
		super(context, "Error");
	}

	/**
	 * ex must not be null; a null message is stored as a null value.
	 */
	public ErrorEvent(Context context, Exception ex) {
		super(context, "Error");
		String exceptionString = ex.getMessage();
		this.data.put("errorMessage", exceptionString);
	}

	@Override
	public final SDKEvent copy() {
		return duplicate();
	}

	@Override
	public final CommonMobileEvent copyEvent() {
		return duplicate();
	}
	
	@Override
	public final Object clone() {
		return duplicate();
	}
	
	/**
	 * Uses the one-argument constructor, so errorMessage is not carried into the copy.
	 */
	private ErrorEvent duplicate() {
		ErrorEvent clone = new ErrorEvent(this.context);
		return clone;
	}
}
