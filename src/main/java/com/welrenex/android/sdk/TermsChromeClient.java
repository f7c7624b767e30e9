package com.welrenex.android.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class TermsChromeClient extends WebChromeClient {
	TermsChromeClient(final TermsAndConditionsActivity activity) {
	}

	/**
	 * Returning true marks every console message of the terms page as handled.
	 */
	@Override
	public final boolean onConsoleMessage(final ConsoleMessage cm) {
		return true;
	}
}
