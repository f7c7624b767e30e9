/*
 * Holds an HTTP status code and a JSON body. The two-argument constructor parses the response text
 * and falls back to an empty object on a parse failure, so the body is never null then.
 */
package com.welrenex.android.sdk.system.http;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse {
	private int statusCode;
	private JSONObject body;

    /**
     * Leaves the status at 0 and the body null until the setters run.
     */
    public ApiResponse(){

    }

	public ApiResponse(final int sCode, final String resp) {
		statusCode = sCode;
		try {
			body = new JSONObject(resp);
		} catch (final JSONException e) {
			body = new JSONObject();
		}
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	public final JSONObject getBody() {
		return body;
	}

	public final void setBody(final JSONObject body) {
		this.body = body;
	}
}
