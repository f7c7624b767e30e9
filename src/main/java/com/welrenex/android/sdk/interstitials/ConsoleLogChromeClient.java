package com.welrenex.android.sdk.interstitials;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class ConsoleLogChromeClient extends WebChromeClient {

	ConsoleLogChromeClient(InterstitialAd ad) {
		
	}

	/**
	 * Returning true marks each message handled, so none reaches the log.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// console output of the ad page is swallowed
		return true;
	}
}
