/*
 * Shows the terms page in a full-screen WebView, with a centered spinner over it until the page
 * finishes loading. onCreate builds the layout, reads the funnel id and terms version from the
 * launching intent, and logs an EULA_REVIEW activation step with the process-wide tracker. It then
 * attaches TermsWebViewClient, which swaps the spinner for the page, and TermsChromeClient, and
 * loads the terms URL for that version. Script on the page can call back through an interface
 * exposed as "Android".
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welrenex.android.sdk.system.api.ApiUrls;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for the displaying the terms and conditions page
 */
public class TermsAndConditionsActivity extends Activity {
	private String TAG = "TermsAndConditionsActivity";

	String funnelId;
	private String termsVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced only when no orientation was requested, so an explicit manifest or
		// caller choice is kept.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(0xFF000000);
		// Layout has 2 elements - a Progress Bar and the WebView

		LoggingWebView webView = new LoggingWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Stays hidden until TermsWebViewClient.onPageFinished shows it, so a blank or half-loaded
		// page is never visible.
		webView.setVisibility(View.INVISIBLE);

		ProgressBar loadingBar = new ProgressBar(this);
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER;
		loadingBar.setLayoutParams(progressParams);
		loadingBar.setIndeterminate(true);

		layout.addView(webView);
		// Added after the WebView, so the spinner is drawn on top of it in the FrameLayout.
		layout.addView(loadingBar);
		
		Intent intent = getIntent();
		intent.getStringExtra("imeiNumber");
		intent.getStringExtra("applicationId");
		intent.getStringExtra("deviceId");
		intent.getStringExtra("status");
		funnelId = intent.getStringExtra("funnelId");
		termsVersion = intent.getStringExtra("termsVersion");
		
        //Log the TAC display event
        WelreNexTracker eventLogger = TrackerFactory.get(this).getTracker();
        Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("funnelId", funnelId);
		// Tags this step of the activation funnel named by funnelId, which is null if the intent
		// carried no such extra.
		paramsMap.put("funnelStep", "EULA_REVIEW");
        eventLogger.logEvent(this, "UserActivationStep", paramsMap);

		webView.setWebViewClient(new TermsWebViewClient(this, webView, loadingBar));
		webView.setWebChromeClient(new TermsChromeClient(this));
		// Sets up ApiUrls from the application context before getTermsUrl is read.
		ApiUrls.getInstance(getApplicationContext());
		Log.i(TAG,  "Started Terms & Conditions Activity. URL: " + ApiUrls.getTermsUrl(termsVersion, null));
		webView.loadUrl(ApiUrls.getTermsUrl(termsVersion, null));
		webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new TermsAndConditionsJavascriptInterface(this, this), "Android");
        webView.getSettings().setDomStorageEnabled(true);
	}
}
