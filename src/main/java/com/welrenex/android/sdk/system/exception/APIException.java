/*
 * Checked exception for API failures, with the four usual constructor forms passing message and
 * cause straight to Exception.
 */
package com.welrenex.android.sdk.system.exception;

public class APIException extends Exception {
	public APIException() {
	}

	public APIException(final String message) {
		super(message);
	}

	public APIException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public APIException(final Throwable cause) {
		super(cause);
	}
}
