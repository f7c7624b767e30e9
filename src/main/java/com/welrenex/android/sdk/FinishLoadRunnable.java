/*
 * Runnable that tells the given task's fragment to finish loading.
 */
package com.welrenex.android.sdk;

final class FinishLoadRunnable implements Runnable {

	private FunnelLoadTask task;
	
	FinishLoadRunnable(final FunnelLoadTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		task.fragment.finishLoading();
	}

}
