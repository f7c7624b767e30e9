/*
 * Holds the log URLs waiting to be sent in one process-wide list, restored from a serialized file
 * on first load, and hands them to UploadTask jobs in first-in order. load must run before enqueue
 * or sendPending, since both use the list directly.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;

import com.welrenex.android.sdk.system.api.ApiUrls;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventQueue {

	private static final String TAG = EventQueue.class.getSimpleName();
	private static final int MAX_CONCURRENT_UPLOADS = 10;
	/**
	 * Null until load, then a synchronized wrapper, so each single add or remove is synchronized
	 * across threads.
	 */
	private List queue;

	// Lazy loading singleton with Initialization-on-demand holder idiom
	private static class Holder {
		static final EventQueue INSTANCE = new EventQueue();
	}

	public static EventQueue getInstance() {
		return Holder.INSTANCE;
	}

	// private constructor
	private EventQueue() {
	}

	/**
	 * Later calls return the same list without touching the file. The file is deleted only after a
	 * successful read, and any failure, such as a missing file, starts an empty list.
	 */
	public final List load(Context context) {
		if (queue == null) {
			try {
				String QUEUE_FN = "logQueue.data";
				// The file is closed whether or not it reads.
				try (FileInputStream fis = context
						.openFileInput(QUEUE_FN)) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					queue = Collections
							.synchronizedList((ArrayList) ois
									.readObject());
				}
				context.deleteFile(QUEUE_FN);
			} catch (Exception e) {
				queue = Collections
						.synchronizedList(new ArrayList());
			}
		}
		return queue;
	}

	public final void enqueue(URL url) {
		queue.add(url);
	}

	/**
	 * Starts at most ten tasks per call and stops early once the queue is empty or the device is
	 * offline. Each URL leaves the list before its task starts, so no URL is picked twice.
	 */
	protected final void sendPending(Context context) {
		int uploads = 0;
		while (uploads < EventQueue.MAX_CONCURRENT_UPLOADS
				&& queue.size() > 0
				&& ApiUrls.isNetworkConnected(context)) {
			++uploads;
			UploadTask ut = new UploadTask(this, context);
			URL url = (URL) queue.remove(0);
			ut.execute(new URL[] { url });
		}
	}

	/*
	 * Called after each upload attempt, whatever its outcome
	 */
	protected final void removeFromQueue(URL url) {
		if (queue.size() > 0)
			queue.remove(url);
	}

}
