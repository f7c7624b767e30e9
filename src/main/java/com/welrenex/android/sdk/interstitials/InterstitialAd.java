/*
 * Shows a full-screen ad page in a WebView and closes itself once the user is done with it.
 * onCreate builds the ad URL from the funnel id, app section and screen size, and onResume loads
 * it. A spinner covers the hidden page until InterstitialWebViewClient reveals it. That client
 * writes linkClicked, currentUrl and webView, and can call finish(). Back press, the page's
 * onDecline call, a load error and a return after a clicked link all end in finish(), which first
 * fires the caller's nextIntent.
 */
package com.welrenex.android.sdk.interstitials;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welrenex.android.sdk.system.api.ActivationManager;
import com.welrenex.android.sdk.system.api.ApiUrls;

import java.util.UUID;

/**
 * Interstitial Ad Activity
 */
public class InterstitialAd extends Activity {

    /** Link Clicked Flag **/
	boolean linkClicked = false;

	/** WebView **/
	WebView webView;

	/** Current Url **/
	String currentUrl;

    /** Next Intent to fire once the interstitial is gone **/
    private PendingIntent nextIntent;
	
	/** API URLS **/
	private ApiUrls apiUrls;
	
	/** Funnel Id **/
	private String funnelId;
	
	/** App Section passed on to the ad url **/
	private String appSection;
	
	/** Frame Layout **/
	private FrameLayout container;
	
    @Override
    public void onBackPressed() {
        // Back press counts as a successful showing with reason "User Control Exit"; finish() then
        // fires nextIntent.
        InterstitialAdUtils.sendAdStatus(getApplicationContext(), true,"User Control Exit");        
        finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
                
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		apiUrls = ApiUrls.getInstance(getApplicationContext());
		
		// Read Funnel Id
		funnelId = getIntent().getStringExtra("funnelId");
		// The launcher's unthrottled path passes no funnelId, so a random UUID is used and the ad
		// URL always carries one.
		if(funnelId == null){
			funnelId = UUID.randomUUID().toString();
		}
		// Read app section
		appSection = getIntent().getStringExtra("appSection");
		
		if (getIntent() != null && getIntent().hasExtra("nextIntent"))
		{
		    // Held until finish(); when it is null, closing the ad continues nothing.
		    nextIntent = getIntent().getParcelableExtra("nextIntent");
		} else {
		    nextIntent = null;
		}

        // The URL is only computed here; the first load happens in onResume, which runs after
        // onCreate.
        buildAdUrl(funnelId, appSection);
		
		// Lock Orientation
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
			// An orientation set by the manifest or caller is kept; only an unspecified one is
			// forced to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		container = new FrameLayout(this);
		
		setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		container.setBackgroundColor(Color.BLACK);
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Stays invisible until onPageFinished in the client shows it and hides the spinner, so
		// only the black container and spinner appear while loading.
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setVisibility(View.INVISIBLE);
		
		ProgressBar progressBar = new ProgressBar(getApplicationContext());
		
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		lParams.gravity = Gravity.CENTER;

		progressBar.setLayoutParams(lParams);

		progressBar.setIndeterminate(true);
		
		// lets the ad page report that the user declined the ad
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onDecline() {
                // The page calls this through the "Android" object to decline; it reports success
                // true and closes the ad.
                InterstitialAdUtils.sendAdStatus(getApplicationContext(), true, "User Declined ad");
				finish();
			}
		}, "Android");
		
		// The progress bar is added after the WebView, so it is drawn on top of it.
		container.addView(webView);

        container.addView(progressBar);
		
		// The client gets this activity so that it can set linkClicked and currentUrl and call
		// finish().
		webView.setWebViewClient(new InterstitialWebViewClient(this, progressBar));
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new ConsoleLogChromeClient(this));

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// currentUrl holds the page last started in the WebView. Restoring it overrides the URL
		// rebuilt in onCreate, because onRestoreInstanceState runs before onResume reloads it.
		outState.putString("currentUrl", currentUrl);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.containsKey("currentUrl")){
			currentUrl = savedInstanceState.getString("currentUrl");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The URL carries the screen width and height, so a rotation rebuilds it for the new size
		// and reloads at once. An undefined orientation skips this.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			buildAdUrl(funnelId, appSection);
			webView.loadUrl(currentUrl);
		}
	}

    /**
     * Build a new interstitial url
     *
     * @param funnelId
     * @param appSection
     */
private void buildAdUrl(String funnelId, String appSection) {
	
	// x and y are passed as the width and height in the ad URL.
	Point screenSize = ActivationManager.getScreenSize(getApplicationContext());
	
    currentUrl = ApiUrls.getInterstitialAdUrl(funnelId, appSection, screenSize.x, screenSize.y);
}

    @Override
    protected void onResume() {
        super.onResume();
        // linkClicked means the link was opened in another app, so coming back closes the ad
        // instead of showing it again.
        if(linkClicked){
			finish();
		} else {
            // This runs on every resume, including the first start and a return from the
            // background, so the page restarts from currentUrl each time.
            webView.loadUrl(currentUrl);
		}
    }

    @Override
    public void finish() {
        // Every exit path calls finish(), so nextIntent fires on any close. A canceled
        // PendingIntent is only logged, and the activity still closes.
        if (nextIntent != null)
        {
            try {
                nextIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        super.finish();
    }
    
    
    
}
