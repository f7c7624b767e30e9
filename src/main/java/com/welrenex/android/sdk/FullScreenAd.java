/*
 * Shows one ad page full screen in a JavaScript-enabled web view that starts invisible with a
 * spinner over it. onCreate reads the page url, funnel id, accept url and follow-up PendingIntent
 * from the launch intent. onResume then loads the current url and logs DISPLAY once per screen. A
 * click, seen by checkClick or by the page calling onAccept, sets finishRequested and logs CLICK,
 * so the next onResume closes the ad. Closing through finish fires the follow-up intent first.
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full Screen Activity for Full Screen Ad
 *
 */
public class FullScreenAd extends Activity {
	
	/**
	 * Sent when the ad closes through finish, and null when the launch intent has no nextIntent
	 * extra.
	 */
	private PendingIntent nextIntent;
	
	/**
	 * Set after recreation or after the first DISPLAY log, so DISPLAY is logged once per screen
	 * and not again when the screen is restored.
	 */
	private boolean wasRestored = false;
	private String funnelId;
	/**
	 * Written by checkClick and by onAccept, the latter on the page script's thread. Once it is
	 * true, onResume closes the ad instead of reloading.
	 */
	boolean finishRequested = false;
	String acceptUrl;
	WebView webView;
	String currentUrl = "";
	
	@Override
	public void onBackPressed() {
		AdUtils.exitAd(this.getApplicationContext(), 
				   	   true, 
				   	   "User Control Exit");
		finish();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Forces portrait only when no orientation was requested.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		final FrameLayout frame = new FrameLayout(this);
		this.setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		frame.setBackgroundColor(Color.BLACK);
		
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		webView = new WebView(this.getApplicationContext());
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added to the frame before the spinner, so the spinner draws on top of it.
		webView.setVisibility(View.INVISIBLE);
		
		final ProgressBar progressBar = new ProgressBar(this.getApplicationContext());
		final FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(progressParams);
		progressBar.setIndeterminate(true);
		
		// Page script calls onAccept and onDecline through the name Android.
		webView.addJavascriptInterface(new FullScreenAdJavascriptInterface(this), "Android");
		acceptUrl = this.getIntent().getStringExtra("onAcceptUrl");
		funnelId = this.getIntent().getStringExtra("funnelId");
		
		frame.addView(webView);
		frame.addView(progressBar);
		
		if (this.getIntent() != null && this.getIntent().hasExtra("nextIntent")) {
			nextIntent = getIntent().getParcelableExtra("nextIntent");
		} else {
			nextIntent = null;
		}
		
		webView.setWebViewClient(new FullScreenWebViewClient(this, progressBar));
		
		final Intent intent = this.getIntent();
		// onRestoreInstanceState, which runs after onCreate, replaces this with the saved page.
		currentUrl = intent.getStringExtra("url");
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new FullScreenChromeClient(this));
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("currentUrl", currentUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		wasRestored = true;
		if (savedInstanceState.containsKey("currentUrl")) {
			currentUrl = savedInstanceState.getString("currentUrl");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishRequested) {
			finish();
		} else {
			// Runs on every resume, so coming back from another app reloads the page.
			webView.loadUrl(currentUrl);
			if (!wasRestored) {
				trackEvent("DISPLAY");
				wasRestored = true;
			}
		}
	}
	
	/**
	 * A followed link counts as one CLICK, and the ad closes when the user comes back to it.
	 */
	final void checkClick(final boolean clicked) {
		// Only the first click logs, because after it finishRequested is already true.
		if (clicked && !finishRequested) {
			finishRequested = true;
			trackEvent("CLICK");
		}
	}
	
	final void trackEvent(final String title) {
		// An intent without extras reads as one with none of these fields.
		final Bundle extras = this.getIntent().getExtras() != null ? this.getIntent().getExtras() : new Bundle();
		final RequestParams requestParams = new RequestParams();
		requestParams.setTitle(title);
		// adId reads -1 when it is absent, as on the intent launchAd builds. That intent also
		// gives payout 4 and the literal string null for the four fields below.
		requestParams.setDescription(String.valueOf(extras.getInt("adId", -1)));
		requestParams.setName(funnelId);
		requestParams.setLink("AdWall");
		
		// payout is basically the campaignTypeId
		if (extras.containsKey("campaignTypeId"))
			requestParams.setPayout(String.valueOf(extras.getInt("campaignTypeId")));
		else
			requestParams.setPayout("4");
		
		// expiry is really the advertiserName
		final String advertiserName = extras.getString("advertiserName");
		requestParams.setExpiry(advertiserName != null ? advertiserName : "null");
		
		// currency is really the campaignName
		final String campaignName = extras.getString("campaignName");
		requestParams.setCurrency(campaignName != null ? campaignName : "null");
		
		// category is really the advertiserId
		final String advertiserId = extras.getString("advertiserId");
		requestParams.setCategory(advertiserId != null ? advertiserId : "null");
		
		// imageUrl is really the campaignId
		final String campaignId = extras.getString("campaignId");
		requestParams.setImageUrl(campaignId != null ? campaignId : "null");
		
		WelreNexTracker.logAdDisplayStep(requestParams, this.getApplicationContext());
	}
	
	@Override
	public void finish() {
		if (nextIntent != null) {
			try {
				// A cancelled PendingIntent is only printed, and the activity still closes.
				nextIntent.send();
			} catch (CanceledException e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}
}
