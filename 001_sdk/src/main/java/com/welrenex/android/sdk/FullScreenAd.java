package com.welrenex.android.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Displays a full screen advertisement
 */
public class FullScreenAd extends Activity {
    WebView webView;

    private String funnelId;

    PendingIntent nextIntent;

    String acceptUrl;

    public void onBackPressed() {
        if (nextIntent != null) {
            try {
                nextIntent.send();
                
                //Log the skip event
                logStep("SKIP");
                
                AdSessionManager.reportAdExit(getApplicationContext(), true, "User Control Exit");
            } catch (CanceledException e) {
                e.printStackTrace();
            }
        }

        finish();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        // Layout used to add the WebView and a progress bar
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        layout.setBackgroundColor(0xFF000000);

        // Web view in which the ads are displayed.
        webView = new WebView(this.getApplicationContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        webView.setVisibility(View.INVISIBLE);

        // Progress bar shown while the ad is loading
        ProgressBar loadingBar = new ProgressBar(getApplicationContext());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        loadingBar.setLayoutParams(progressParams);
        loadingBar.setIndeterminate(true);

        webView.addJavascriptInterface(new FullScreenAdJavascriptInterface(this,
                this.getApplicationContext()), "Android");

        Intent activityIntent = getIntent();
        acceptUrl = activityIntent.getStringExtra("onAcceptUrl");
        funnelId = activityIntent.getStringExtra("funnelId");

        layout.addView(webView);
        layout.addView(loadingBar);

        if (getIntent() != null && getIntent().getExtras().containsKey("nextIntent")) {
            nextIntent = (PendingIntent) getIntent().getParcelableExtra("nextIntent");
        } else {
            nextIntent = null;
        }

        webView.setWebViewClient(new FullScreenWebViewClient(this, loadingBar));

        Intent startingIntent = getIntent();
        String adUrl = startingIntent.getStringExtra("url");
        webView.loadUrl(adUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new FullScreenChromeClient(this));
        logStep("DISPLAY");
    }

    /**
     * Logs an ad state with the given name
     * @param adState State to log
     */
    final protected void logStep(String adState) {
        Bundle adDetails = this.getIntent().getExtras();
        

        EventParams eventParams = new EventParams();
        eventParams.setFunnelStep(adState);
    	eventParams.setAdId(String.valueOf(adDetails.getInt("adId", -1)));
    	
    	eventParams.setFunnelId(funnelId);
    	
        eventParams.setAdType("AdWall");
        String advertiserName = adDetails.getString("advertiserName");
        eventParams.setAdvertiserName(advertiserName != null ? advertiserName : "null");
        String campaignName = adDetails.getString("campaignName");
        eventParams.setCampaignName(campaignName != null ? campaignName : "null");
        String advertiserId = adDetails.getString("advertiserId");
        eventParams.setAdvertiserId(advertiserId != null ? advertiserId : "null");
        String campaignId = adDetails.getString("campaignId");
        eventParams.setCampaignId(campaignId != null ? campaignId : "null");
        EventLogger.logEventParams(eventParams, this.getApplicationContext());
    }
}
