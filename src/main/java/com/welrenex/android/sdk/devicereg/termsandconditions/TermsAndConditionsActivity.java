/*
 * Shows the terms page in a CookieWebView over a black full-screen FrameLayout, with a centred
 * spinner until the page loads. onCreate reads the funnel id, terms version and eligible ad types
 * from the launching Intent, logs one EULA review funnel step per eligible type, and builds the
 * terms URL from ApiUrls. The page answers through the JavaScript bridge named Android, which
 * starts WelreNexService with an accept or decline action and finishes the activity.
 * TermsWebViewClient reads termsUrl to decide which links stay in the view.
 */
package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.analytics.event.FunnelAttributes;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.service.WelreNexService;
import com.welrenex.android.sdk.system.webview.CookieWebView;

import java.util.ArrayList;

public class TermsAndConditionsActivity
    extends Activity
{
	private ArrayList adTypesEligible;
	String funnelId;
	String termsUrl;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Portrait is forced only when the orientation was left unspecified.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.setBackgroundColor(Color.BLACK);
		CookieWebView webView = new CookieWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Stays hidden until TermsWebViewClient.onPageFinished makes it visible and hides the
		// spinner.
		webView.setVisibility(View.INVISIBLE);
		ProgressBar pBar = new ProgressBar(this);
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fParams.gravity = Gravity.CENTER;
		pBar.setLayoutParams(fParams);
		pBar.setIndeterminate(true);
		frameLayout.addView(webView);
		frameLayout.addView(pBar);
		Intent intent = getIntent();
		this.funnelId = intent.getStringExtra("funnelId");
		String termsVersion = intent.getStringExtra("termsVersion");

		this.adTypesEligible = ((ArrayList)intent.getSerializableExtra("adTypesEligible"));

		AnalyticsTracker tracker = AnalyticsTracker.getInstance(this, "AnchoSDK");
		// A null extra skips tracking entirely; the Integer cast inside the loop throws
		// ClassCastException if the list holds any other type.
		if (this.adTypesEligible != null) {
			for (int i = 0; i < this.adTypesEligible.size(); i++) {
				// One funnel event is logged per eligible type, with the type number as its last
				// attribute.
				FunnelAttributes funnelattr = new FunnelAttributes(funnelId, "EULA_REVIEW", "EULA_Review", ((Integer)adTypesEligible.get(i)).toString());
				tracker.track(this, "UserActivationStep", funnelattr.getAttributes(), null);
			}
		}
		webView.setWebViewClient(new TermsWebViewClient(this, webView, pBar));

		// ApiUrls must be set up before the static getTermsUrl call.
		ApiUrls.getInstance(getApplicationContext());

		this.termsUrl = ApiUrls.getTermsUrl(termsVersion, this.adTypesEligible);
		webView.loadUrl(this.termsUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		// The same list instance is handed to the bridge, so both accept and decline send the
		// types the page was built for.
		webView.addJavascriptInterface(new JavascriptInterface(this, this, this.adTypesEligible), "Android");
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new TermsChromeClient(this));
	}

	/**
	 * Bridge exposed to the terms page as "Android". Both methods send the eligible types to
	 * WelreNexService and close the activity.
	 */
	static class JavascriptInterface
	{
		final TermsAndConditionsActivity activity;
		final Context mContext;
		private ArrayList adTypesSupported;

		JavascriptInterface(TermsAndConditionsActivity activity, Context c, ArrayList adTypesEligible)
		{
			this.activity = activity;
			this.mContext = c;
		    this.adTypesSupported = adTypesEligible;
		}

		@android.webkit.JavascriptInterface
		public void acceptTermsAndConditions()
		{
			// RESULT_OK is set only here; the decline path leaves the activity's default result.
			this.activity.setResult(Activity.RESULT_OK);

			Intent intent = new Intent(this.mContext, WelreNexService.class);
			intent.setAction("ACCEPT_TERMS");
			intent.putExtra("funnelId", this.activity.funnelId);
			intent.putExtra("funnelStep", "EULA_ACCEPT");
	        intent.putExtra("acceptedTypes", this.adTypesSupported);
			this.mContext.startService(intent);

	        this.activity.finish();
		}

		@android.webkit.JavascriptInterface
		public void declineTermsAndConditions()
		{
			// Mirrors accept but with action DECLINE_TERMS and step EULA_DENY, and without setting
			// a result.
			Intent intent = new Intent(this.mContext, WelreNexService.class);
			intent.setAction("DECLINE_TERMS");
			intent.putExtra("funnelId", this.activity.funnelId);
			intent.putExtra("funnelStep", "EULA_DENY");
			intent.putExtra("acceptedTypes", this.adTypesSupported);
			this.mContext.startService(intent);
			this.activity.finish();
		}
	}
}
