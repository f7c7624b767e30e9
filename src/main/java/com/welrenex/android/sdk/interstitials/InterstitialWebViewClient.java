/*
 * Drives the WebView inside InterstitialAd. On page start it records the URL and syncs cookies,
 * and on page finish it reveals the page. Load errors close the ad. Every navigation the page
 * starts is redirected to an external app, and linkClicked is set so that onResume closes the ad
 * when the user returns.
 */
package com.welrenex.android.sdk.interstitials;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welrenex.android.sdk.system.webview.CookieWebView;

final class InterstitialWebViewClient extends WebViewClient {

	private ProgressBar progressBar;
	private InterstitialAd ad;
	
	InterstitialWebViewClient(InterstitialAd ad, ProgressBar progressBar){
		this.ad = ad;
		this.progressBar = progressBar;
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Any certificate error stops the load; unlike onReceivedError, this does not close the
		// ad.
		handler.cancel();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// finish the ad
    	ad.finish();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Set before any branch, so even a failed or null link marks the ad as clicked.
		ad.linkClicked = true;
		if(url != null && url.startsWith("market://")){
			try {
				ad.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ad.getApplicationContext(), "An error occurred. Your device must have Google Play Store installed.", Toast.LENGTH_LONG).show();
				InterstitialAdUtils.sendAdStatus(ad.getApplicationContext(), false,"Ad displayed, but user did not have Google Play installed");
				ad.finish();
			}
		} else if(url != null){
			try {
				ad.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ad.getApplicationContext(), "An error occurred. No app found to open link.", Toast.LENGTH_LONG).show();
				InterstitialAdUtils.sendAdStatus(ad.getApplicationContext(), false,"Ad displayed, but user did not have an app installed to handle the link");
				ad.finish();
			}
		} else {
			Toast.makeText(ad.getApplicationContext(), "An error occurred. URL invalid.", Toast.LENGTH_LONG).show();
			InterstitialAdUtils.sendAdStatus(ad.getApplicationContext(), false,"Ad displayed, but url was null.");
			ad.finish();
		}
		// Returning true keeps every navigation out of the WebView; the ad page itself never
		// changes.
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Runs after every page load and swaps the spinner for the page.
		ad.webView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Keeps currentUrl on the page being loaded, so a saved state restores the latest page.
		// Cookies are synced for that URL before it loads.
		ad.currentUrl = url;
		CookieWebView.syncCookies(ad.getApplicationContext(), url);
	}
	
}
