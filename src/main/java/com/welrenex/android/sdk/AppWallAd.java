/*
 * Shows the app wall full screen. onCreate puts the fragment supplied by WelrenexSDK into a frame
 * with id 1 and passes the launch extras along. A back press logs an ABORT step and reports a user
 * exit of type App Wall through OCService before closing. OCService also calls the static
 * trackEvent when opening the wall fails.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.UUID;

/**
 * Full Screen Activity for App Wall Ad
 *
 */
public class AppWallAd extends FragmentActivity {
	
	/**
	 * A random id made for each activity instance and used only to name the ABORT step, so a
	 * recreated screen gets a new one.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	
	static void trackEvent(final String title, 
						   final String reason, 
						   final String id, 
						   final Context appContext) {
		final RequestParams requestParams = new RequestParams();
		requestParams.setTitle(title);
		requestParams.setName(id);
		if (reason != null) {
			// The remark param is added only when the reason is not null.
			requestParams.putParam("remark", reason);
		}
		WelreNexTracker.logAppWallDisplayStep(requestParams, appContext);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The transaction below adds the fragment to this id, so both must match.
		frame.setId(1);
		
		this.setContentView(frame);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// A recreated screen gets its fragment back from the fragment manager.
		if (savedInstanceState != null) {
			return;
		}
		final Fragment fragment = WelrenexSDK.getInstance(this).getAppWallFragment();
		// The funnel id, app section and prefetched URL this screen was opened with go to the fragment.
		if (this.getIntent().getExtras() != null) {
			// getArguments must already return a bundle here. putAll copies each launch extra,
			// such as funnelId and url, over any argument of the same name.
			fragment.getArguments().putAll(this.getIntent().getExtras());
		}
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.add(1, fragment, "app_wall_fragment");
		transaction.commit();
	}
	
	
	@Override
	public void onBackPressed() {
		trackEvent("ABORT", "Back button pressed by user.", sessionId, getApplicationContext());
		
		AdUtils.endAd(this.getApplicationContext(), true, "User Exit");
		
		finish();
	}
	
	
}
