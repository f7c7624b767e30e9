package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WelrenexSDK {
	
	private static WelrenexSDK instance;
	
	private final Context context;
	
	private final ArrayList<OCResultReceiver> receivers = new ArrayList<OCResultReceiver>();
	
	final Messenger messenger = new Messenger(new SdkHandler(this));
	private final ServiceConnection serviceConnection = new WelrenexServiceConnection(this);
	Messenger serviceMessenger = null;
	
	private WelrenexSDK(final Context context) {
		this.context = context;
		
		final SharedPreferences preferences = this.context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);
		
		if (preferences.getBoolean("firstLaunch", true)) {
			final Intent installIntent = new Intent(this.context, OCService.class);
			installIntent.setAction("LOG_APP_INSTALL");
			this.context.startService(installIntent);
			
			preferences.edit().putBoolean("firstLaunch", false).commit();
		}
		
		final Intent launchIntent = new Intent(this.context, OCService.class);
		launchIntent.setAction("LOG_APP_LAUNCH");
		this.context.startService(launchIntent);
	}
	
	public static WelrenexSDK getInstance(final Context context) {
		if (instance == null) {
			instance = new WelrenexSDK(context);
		}
		return instance;
	}
	
	public static Long getCheckFrequency() {
		return Long.parseLong(SdkUtils.getProperty("checkfrequency"));
	}
	
	static void reportError(final Context context, final Throwable throwable) {
		final Map<String, String> errorParams = new HashMap<String, String>();
		
		final String errorCode = throwable.getClass().getSimpleName();
		final String errorMessage = throwable.getMessage();
		
		errorParams.put("errorCode", errorCode);
		errorParams.put("errorMessage", errorMessage);
		
		final WelreNexTracker tracker = TrackerFactory.forContext(context).createTracker();
		tracker.logEvent(context, "Error", errorParams);
	}
	
	/** 
	 * Show Full Screen Ad to user
	 */
	public void showFullScreenAd() {
		// show full screen ad
		final Intent intent = new Intent(this.context, OCService.class);
		intent.setAction("EXIT_AD");
		this.context.startService(intent);
	}
	
	/**
	 * Show Full Screen Ad to user. PendingIntent
	 * will be executed as soon as Ad is finished.
	 * 
	 * @param intent	PendingIntent to be executed when Ad is dismissed
	 */
	public void showFullScreenAd(final PendingIntent intent) {
		// show full screen ad
		final Intent ocIntent = new Intent(this.context, OCService.class);
		ocIntent.setAction("EXIT_AD");
		ocIntent.putExtra("nextIntent", intent);
		this.context.startService(ocIntent);
	}
	
	/**
	 * Show App Wall Ad to user.
	 */
	public void showAppWallAd() {
		final Intent intent = new Intent(this.context, OCService.class);
		intent.setAction("AD_WALL");
		this.context.startService(intent);
	}
	
	/**
	 * Check authorization, notify registered result receivers.
	 */
	public final void authorize() {
		final Bundle data = new Bundle();
		data.putString("status", "Authorizing...");
		this.notifyResultReceivers(data);
		try {
			final Intent intent = new Intent(this.context, OCService.class);
			intent.setAction("ELIGIBILITY_CHECK");
			this.context.startService(intent);
			this.context.bindService(new Intent(this.context, OCService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			final Bundle data1 = new Bundle();
			data1.putString("status", "Binding.");
			this.notifyResultReceivers(data1);
		} catch (Exception e) {
			reportError(this.context, e);
			e.printStackTrace();
			final Bundle data1 = new Bundle();
			data1.putString("status", "Eligibility Check Failed.");
			this.notifyResultReceivers(data1);
		}
	}
	
	/**
	 * Send registration results to service.
	 * 
	 * @param status	registration status
	 */
	final void sendRegistration(final int status) {
		try {
			final Intent intent = new Intent(this.context, OCService.class);
			intent.setAction("REGISTRATION");
			intent.putExtra("status", status);
			this.context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
			reportError(this.context, e);
		}
	}
	
	/**
	 * Register for results.
	 * 
	 * @param listener	listener to call when result occurs
	 */
	public void registerForResults(final OCResultReceiver listener) {
		this.receivers.add(listener);
	}
	
	/**
	 * Unregister for results.
	 * 
	 * @param listener	listener to be removed from result list
	 */
	public void unregisterForResults(final OCResultReceiver listener) {
		this.receivers.remove(listener);
	}
	
	final void notifyResultReceivers(final Bundle data) {
		for (final OCResultReceiver receiver : this.receivers) {
			receiver.onResultReceived(data);
		}
	}
	
	public Fragment getAppWallFragment() {
		final Fragment fragment = new OfferFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("funnelId", UUID.randomUUID().toString());
		fragment.setArguments(bundle);
		return fragment;
	}
	
}
