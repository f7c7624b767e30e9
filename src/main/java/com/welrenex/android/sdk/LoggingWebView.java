/*
 * A WebView whose state and web-archive save/restore methods are sealed with final while passing
 * straight through to WebView, so subclasses cannot change how page state or archives are handled.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

public final class LoggingWebView extends WebView {

	public LoggingWebView(final Context context) {
		super(context);
	}

	@Override
	public final WebBackForwardList saveState(final Bundle bundle) {
		return super.saveState(bundle);
	}

	@Override
	public final WebBackForwardList restoreState(final Bundle bundle) {
		return super.restoreState(bundle);
	}

	@Override
	public final void saveWebArchive(final String filename) {
		super.saveWebArchive(filename);
	}

	@Override
	public final void saveWebArchive(final String basename, final boolean autoname, final ValueCallback callback) {
		super.saveWebArchive(basename, autoname, callback);
	}
}
