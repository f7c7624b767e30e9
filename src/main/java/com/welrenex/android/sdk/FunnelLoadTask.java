/*
 * Background task that fills in the fragment's funnel id and the URL it should show, either from
 * its arguments or from a status fetch. It then asks the fragment to finish loading on the UI
 * thread, but only while an activity is still attached.
 */
package com.welrenex.android.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

final class FunnelLoadTask extends AsyncTask {
	
	final OfferFragment fragment;
	
	FunnelLoadTask(final OfferFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected void onPostExecute(final Object result) {
		if (fragment.getActivity() != null) {
			fragment.getActivity().runOnUiThread(new FinishLoadRunnable(this));
		}
	}
	
	@Override
	protected Object doInBackground(final Object... params) {
		final Bundle fragmentArguments = fragment.getArguments();
		// When the arguments or the key are missing, the id falls back to the literal
		// "NotAvailable".
		if (fragmentArguments == null || !fragmentArguments.containsKey("funnelId")) {
			fragment.funnelId = "NotAvailable";
		} else {
			fragment.funnelId = fragmentArguments.getString("funnelId");
		}
		final Bundle bundle;
		if (fragmentArguments != null && fragmentArguments.containsKey("prefetchedUrl")) {
			// A prefetched app wall URL is shown as it is, without asking the server again.
			bundle = new Bundle();
			bundle.putInt("status", 1);
			bundle.putString("url", fragmentArguments.getString("prefetchedUrl"));
		} else if (fragment.getActivity() != null) {
			bundle = AdUtils.fetchAdStatus(fragment.funnelId, 
										   fragment.getActivity());
		} else {
			// Without an attached activity there is no context for the fetch, so status 2 is
			// reported along with a reason.
			bundle = new Bundle();
			bundle.putInt("status", 2);
			bundle.putString("reason", "getActivity() returned null");
		}
		final int status = bundle.getInt("status");
		// With status 1 the URL is replaced only if the bundle carries one. Any other status shows
		// a notice, and status 3 shows the "disabled" wording.
		if (status == 1) {
			if (bundle.containsKey("url")) {
				fragment.currentUrl = bundle.getString("url");
			}
		} else {
			// The notice's text is set on the UI thread, which alone may change views.
			final String notice = status == 3 ? "This feature has\nbeen disabled" : "This feature\nis currently\nnot available";
			fragment.unavailableView.post(new Runnable() {
				public void run() {
					fragment.unavailableView.setText(notice);
				}
			});
		}
		return bundle;
	}

}
