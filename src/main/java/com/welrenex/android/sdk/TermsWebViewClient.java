/*
 * Reveals the terms WebView and hides the spinner once a page finishes loading, and stops any load
 * whose certificate fails validation.
 */
package com.welrenex.android.sdk;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the terms page in place of the spinner once it has loaded.
 */
final class TermsWebViewClient extends WebViewClient {
	private final LoggingWebView webView;
	private final ProgressBar loadingBar;

	TermsWebViewClient(final TermsAndConditionsActivity activity, final LoggingWebView webView,
					   final ProgressBar loadingBar) {
		this.webView = webView;
		this.loadingBar = loadingBar;
	}

	@Override
	public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// Cancelling aborts the load rather than continuing past the certificate error.
		handler.cancel();
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		// Runs for every finished page, including later navigations, and setting the same
		// visibility again changes nothing.
		webView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.INVISIBLE);
	}
}
