/*
 * Swallows every console message from the terms page, since returning true marks each one as
 * handled.
 */
package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class TermsChromeClient
    extends WebChromeClient
{
	TermsChromeClient(TermsAndConditionsActivity activity)
	{}

	public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		return true;
	}
}
