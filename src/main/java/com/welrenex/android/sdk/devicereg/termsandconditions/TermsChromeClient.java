package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class TermsChromeClient
    extends WebChromeClient
{
	TermsChromeClient(TermsAndConditionsActivity activity)
	{}

	/**
	 * Returning true marks every page console message as handled.
	 */
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(consoleMessage.message()).append(" -- From line ").append(consoleMessage.lineNumber()).append(" of ").append(consoleMessage.sourceId());
		return true;
	}
}
