package com.welrenex.android.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Requests each URL passed to execute and tells the tracker when each one is done.
 */
final class PingTask extends AsyncTask {
	private WelreNexTracker tracker;

	PingTask(final WelreNexTracker t) {
		tracker = t;
	}

	private Void ping(final URL... urls) {
		for (final URL u : urls) {
			try {
				final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				// Asking for the response code is what sends the request. The body is never read,
				// and the connection is released at once.
				conn.getResponseCode();
				conn.disconnect();
			} catch (final MalformedURLException e) {
				e.printStackTrace();
				WelreNexTracker.onPingComplete(tracker, u);
				continue;
			} catch (final IOException e) {
				e.printStackTrace();
			}

			// Reached after both success and IOException, so the tracker hears about every URL once.
			WelreNexTracker.onPingComplete(tracker, u);
		}

		return null;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		// The params array is cast to URL[] as a whole, so it must have been created as a URL
		// array.
		return ping((URL[]) params);
	}
}
