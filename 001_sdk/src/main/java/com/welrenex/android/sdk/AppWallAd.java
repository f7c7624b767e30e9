package com.welrenex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class AppWallAd extends Activity {
	private static String TAG = "AppWallAd";
	
	private String funnelId;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(0xFF000000);
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		webView.setVisibility(View.INVISIBLE);
		
		ProgressBar loadingBar = new ProgressBar(getApplicationContext());
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.gravity = Gravity.CENTER;
		loadingBar.setLayoutParams(progressParams);
		loadingBar.setIndeterminate(true);
		
		Intent activityIntent = getIntent();
		funnelId = activityIntent.getStringExtra("funnelId");
		
		layout.addView(webView);
		layout.addView(loadingBar);
		
		webView.setWebViewClient(new AppWallWebViewClient(this, loadingBar));
		
		Intent startingIntent = getIntent();
		String adUrl = startingIntent.getStringExtra("url");
		webView.loadUrl(adUrl);
		Log.i(TAG, "Displaying App Wall with URL: " + startingIntent.getStringExtra("url"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new AppWallChromeClient(this));
		logEvent("DISPLAY", null);
	}

	final void logEvent(String name, String remark) {
		logStep(name, remark, this.funnelId, getApplicationContext());
	}
	
	protected static void logStep(String name, String remark, String funnelId, Context context) {
		EventParams eventParams = new EventParams();
		eventParams.setFunnelStep(name);
		eventParams.setFunnelId(funnelId);
		if (remark != null) {
			eventParams.addParam("remark", remark);
		}
		
    	logAppWallParams(eventParams, context);
    }
	
	private static void logAppWallParams(EventParams params, Context context) {
		EventLogger eventLogger = EventLoggerProvider.getInstance(context).getEventLogger();
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("funnelId", params.getFunnelId());
		paramsMap.put("funnelStep", params.getFunnelStep());
		
		//Log custom parameters
		if (params.customParams != null) {
	        for (String key : params.customParams.keySet()) {
	            paramsMap.put(key, params.customParams.get(key));
	        }
	    }
		Log.i(TAG, "Logging AppWallDisplayStep with: " + paramsMap.toString());
		eventLogger.logEvent(context, "AppWallDisplayStep", paramsMap);
	}
	
	@Override
	public void onBackPressed() {
		logEvent("ABORT", "Back button pressed by user.");
		AdSessionManager.reportAppWallExit(getApplicationContext(), true, "User Exit");
		finish();
	}
}
