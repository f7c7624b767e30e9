/*
 * Sends log URLs as GET requests off the main thread through ApiClient, then tells the owning
 * EventQueue to drop each URL whatever the outcome.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;
import android.os.AsyncTask;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

final class UploadTask extends AsyncTask {

	private EventQueue queue;
	private Context context;

	UploadTask(EventQueue queue, Context context) {
		super();
		this.queue = queue;
		this.context = context;
	}

	/**
	 * No outcome puts the URL back on the queue, so a send that fails with a network or parsing
	 * error is not retried.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {

		// params must be a URL array, as EventQueue.sendPending passes; any other array type fails
		// this cast.
		URL[] urls = (URL[]) params;
		for (URL url : urls) {
			try {
				ApiClient apiClient = new ApiClient(context);
				ApiResponse apiResponse = apiClient.get(url.toString());
				apiResponse.getStatusCode();
			} catch (MalformedURLException e) {
				// Malformed URL, unusable: drop it.
				e.printStackTrace();
				queue.removeFromQueue(url);
			} catch (IOException e) {
				// Device offline, network down, data service off.
				e.printStackTrace();
			} catch (JSONException e) {
				// JSON parsing failed.
				e.printStackTrace();
			}
			queue.removeFromQueue(url);
		}		
		return null;
	}


}
