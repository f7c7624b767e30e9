package com.welrenex.android.sdk;

import android.webkit.JavascriptInterface;

class FullScreenAdJavascriptInterface {
	
	private final FullScreenAd fullScreenAd;
	
	FullScreenAdJavascriptInterface(final FullScreenAd fullScreenAd) {
		this.fullScreenAd = fullScreenAd;
	}
	
	@JavascriptInterface
	public void onAccept() {
		// Page script calls in on another thread; the web view is used on the UI thread.
		fullScreenAd.runOnUiThread(new Runnable() {
			public void run() {
				fullScreenAd.webView.loadUrl(fullScreenAd.acceptUrl);
			}
		});
		fullScreenAd.finishRequested = true;
		fullScreenAd.trackEvent("CLICK");
	}
	 
	@JavascriptInterface
	public void onDecline() {
		AdUtils.exitAd(fullScreenAd.getApplicationContext(), 
					   true, 
					   "User Declined ad");
		
		fullScreenAd.trackEvent("SKIP");
		
		fullScreenAd.finish();
	}

}
