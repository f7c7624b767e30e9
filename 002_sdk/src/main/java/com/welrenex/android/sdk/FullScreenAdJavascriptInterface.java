package com.welrenex.android.sdk;

import android.webkit.JavascriptInterface;

class FullScreenAdJavascriptInterface {
	
	private final FullScreenAd fullScreenAd;
	
	FullScreenAdJavascriptInterface(final FullScreenAd fullScreenAd) {
		this.fullScreenAd = fullScreenAd;
	}
	
	@JavascriptInterface
	public void onAccept() {
		fullScreenAd.webView.loadUrl(fullScreenAd.acceptUrl);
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
