/*
 * Controls navigation and loading state for the terms WebView. Mailto links open an email chooser,
 * links on the terms URL's scheme and host load in place, and any other link is handed to an
 * external ACTION_VIEW activity. Page start syncs cookies for the URL, and page finish swaps the
 * spinner for the web view.
 */
package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrenex.android.sdk.system.webview.CookieWebView;

final class TermsWebViewClient
    extends WebViewClient
{
	private TermsAndConditionsActivity activity;
	private CookieWebView cookieWebView;
	private ProgressBar progressBar;

	TermsWebViewClient(TermsAndConditionsActivity activity, CookieWebView webView, ProgressBar pBar)
	{
		this.activity = activity;
		this.cookieWebView = webView;
		this.progressBar = pBar;
	}

	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
        // Any SSL error cancels the request instead of proceeding.
        handler.cancel();
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			Intent msg = new Intent("android.intent.action.SEND");
			msg.putExtra("android.intent.extra.EMAIL", new String[] { mt.getTo() });
			msg.putExtra("android.intent.extra.TEXT", mt.getBody());
			msg.putExtra("android.intent.extra.SUBJECT", mt.getSubject());
			// CC is put as null, not an empty array, when the mailto has none.
			msg.putExtra("android.intent.extra.CC", mt.getCc() == null ? null : new String[] { mt.getCc() });
			msg.setType("message/rfc822");
			this.activity.startActivity(Intent.createChooser(msg, "Send Email..."));
			view.reload();
			return true;
		}
		// Matching ignores case and compares scheme and host only, so path, query and port can
		// differ.
		if (isTermsOrigin(url)) {
			view.loadUrl(url);
			return true;
		}
		try {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e) {
			// no application can handle this link
		}
		// Returning true here keeps the WebView from loading external links even when no app can
		// handle them.
		return true;
	}

	private boolean isTermsOrigin(String url)
	{
		String termsUrl = this.activity.termsUrl;
		// termsUrl is null until onCreate sets it, which gives false; a URL without a host or
		// scheme, such as a relative one, also fails the check below.
		if (termsUrl == null || url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri terms = Uri.parse(termsUrl);
		return target.getHost() != null && target.getScheme() != null
				&& target.getHost().equalsIgnoreCase(terms.getHost())
				&& target.getScheme().equalsIgnoreCase(terms.getScheme());
	}

	public final void onPageFinished(WebView view, String url)
	{
		this.cookieWebView.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		CookieWebView.syncCookies(this.activity.getApplicationContext(), url);
	}
}
