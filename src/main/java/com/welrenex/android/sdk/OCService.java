/*
 * Runs SDK work one intent at a time, chosen by the intent action, and relays results to bound
 * clients as Messenger messages. Before any action it fetches the app category info into the
 * static config, once per process. A failure there is reported, and the action still runs. Most
 * actions do the work themselves: offers and alarms, eligibility, registration, terms, install and
 * launch logging, the full screen ad and the app wall. SEND_ELIGIBILITY_RESPONSE and
 * SEND_EXIT_AD_STATUS only forward results posted by EligibilityChecker and AdUtils, as messages
 * with what 3 and 6. Any throwable from an action is printed and passed to
 * WelrenexSDK.reportError.
 */
package com.welrenex.android.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Service for processing SDK request from Activities and Broadcasts.
 * 
 *
 */
public class OCService extends IntentService {

	/**
	 * Binding returns this messenger's binder, and incoming messages go to a ServiceHandler built
	 * with this service.
	 */
	private final Messenger messenger = new Messenger(new ServiceHandler(this));
	/**
	 * Messengers of clients to notify. Each loop walks the list backwards, so removing a dead
	 * client at i does not skip the next one.
	 */
	final ArrayList clients = new ArrayList();
	/**
	 * Static, so one successful fetch serves every later intent in the process. When the fetch
	 * throws, it stays null and is tried again on the next intent.
	 */
	static Bundle config = null;

	public OCService() {
		super("OCService");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final Context context = this.getApplicationContext();
		// Only REGISTRATION uses these two values.
		final String mobileAppId = SdkUtils.getAppId(context);
		final String androidId = DeviceInfo.getAndroidId(context);
		
		try {
			if (OCService.config == null) {
				OCService.config = SdkUtils.getCategoryInfo(context);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			WelrenexSDK.reportError(context, throwable);
		}
		
		try {
			// This action matches case-insensitively, while the others match exactly.
			if ("SET_BROADCAST_REPEATING".equalsIgnoreCase(intent.getAction())) {
				final boolean isOnBoot = intent.getBooleanExtra("boot", false);
				// On boot the alarm is cancelled and scheduled again with false, while
				// BOOT_COMPLETED itself schedules with true.
				OfferManager.checkForOffers(isOnBoot, context);
				if (isOnBoot) {
					WelreNexTracker.cancelAlarm(context);
					WelreNexTracker.scheduleAlarm(context, false);
				}
			} else if ("ELIGIBILITY_CHECK".equals(intent.getAction())) {
				EligibilityChecker.checkEligibility(context);
			} else if ("REGISTRATION".equals(intent.getAction())) {
				// -1 when the intent carries no status.
				final int status = intent.getIntExtra("status", -1);
				final OfferManager offerManager = new OfferManager(context);
				offerManager.updateEligibility(status, mobileAppId, androidId);
			} else if ("ACCEPT_TERMS".equals(intent.getAction())) {
				final String funnelId = intent.getStringExtra("funnelId");
				final String acceptedTypes = intent.getStringExtra("acceptedTypes");
				final int response = Placement.acceptTerms(context, acceptedTypes, funnelId);
				// The same reply loop as broadcastTermsResponse, with what 4 instead of 5.
				for (int i = clients.size() - 1; i >= 0; i--) {
					try {
						final Bundle data = new Bundle();
						data.putInt("response", response);
						final Message msg = Message.obtain(null, 4);
						msg.setData(data);
						((Messenger)clients.get(i)).send(msg);
					} catch (RemoteException e) {
						clients.remove(i);
					}
				}
			} else if ("DECLINE_TERMS".equals(intent.getAction())) {
				final String funnelId = intent.getStringExtra("funnelId");
				final int response = Placement.declineTerms(context, funnelId);
				this.broadcastTermsResponse(response);
			} else if ("LOG_APP_INSTALL".equals(intent.getAction())) {
				TrackerFactory.get(context).getTracker().logInstall(context);
			} else if ("LOG_APP_LAUNCH".equals(intent.getAction())) {
				TrackerFactory.get(context).getTracker().logEvent(context, "SDKLaunch", null);
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				WelreNexTracker.scheduleAlarm(context, true);
			} else if ("EXIT_AD".equals(intent.getAction())) {
				// The new id serves as the ad's funnel id and as the name of the DEFER step.
				final String sessionId = UUID.randomUUID().toString();
				
				final PendingIntent nextIntent = intent.getParcelableExtra("nextIntent");
				
				try {
					AdUtils.launchAd(this.getApplicationContext(), nextIntent, sessionId);
				} catch (Exception e) {
					// On any launch failure, such as no network, the caller's follow-up still
					// runs. A DEFER step is logged and clients get a failed exit status. The
					// exception is then rethrown to the outer catch, which reports it.
					if (nextIntent != null) {
						nextIntent.send();
					}
					
					final RequestParams requestParams = new RequestParams();
					requestParams.setName(sessionId);
					requestParams.setTitle("DEFER");
					requestParams.setPayout("4");
					
					WelreNexTracker.logAdDisplayStep(requestParams, context);
					
					this.broadcastExitStatus(false, "Error: " + e.getMessage(), "Full Screen Ad");
					throw e;
				}
				
				
			} else if ("SEND_ELIGIBILITY_RESPONSE".equals(intent.getAction())) {
				final int eligibility = intent.getIntExtra("eligibility", -1);
				final String body = intent.getStringExtra("body");
				this.broadcastEligibility(eligibility, body);
			} else if ("AD_WALL".equals(intent.getAction())) {
				// Used as the funnel id for the status fetch and the opened wall, and as the name
				// of the ABORT step on error.
				final String sessionId = UUID.randomUUID().toString();
				final Context appContext = this.getApplicationContext();
				try {
					
					final Bundle data = AdUtils.fetchAdStatus(sessionId, appContext);
					// fetchAdStatus catches its own errors, so failures arrive as status 2. Only
					// status 1 opens the wall, and status 3, disabled, gets the same toast as 2.
					final int status = data.getInt("status");
					
					if (status == 1) {
						final Intent appWallIntent = new Intent(appContext, AppWallAd.class);
						appWallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appWallIntent.putExtra("funnelId", sessionId);
						appWallIntent.putExtra("url", data.getString("url"));
						appContext.startActivity(appWallIntent);
					} else {
						Toast.makeText(appContext, "This feature is not available.", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Reached only when opening the wall throws. The user sees the toast, an ABORT
					// step and a failed App Wall exit are reported, and the rethrow reaches the
					// outer catch.
					Toast.makeText(appContext, "This feature is not available.", Toast.LENGTH_LONG).show();
					AppWallAd.trackEvent("ABORT", "Error occurred: " + e.getMessage(), sessionId, appContext);
					AdUtils.endAd(appContext, false, "Error: " + e.getMessage());
					throw e;
				}
			} else if ("SEND_EXIT_AD_STATUS".equals(intent.getAction())) {
				// Relays exit reports posted by AdUtils, and success defaults to false.
				this.broadcastExitStatus(intent.getBooleanExtra("success", false),
										 intent.getStringExtra("reason"),
										 intent.getStringExtra("adtype"));
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			WelrenexSDK.reportError(context, throwable);
		}
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		return messenger.getBinder();
	}
	
	private void broadcastEligibility(final int eligibility, final String body) {
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				final Bundle data = new Bundle();
				data.putInt("response", eligibility);
				data.putString("eligibility_body", body);
				// what 3 carries the eligibility code and the raw response body.
				final Message msg = Message.obtain(null, 3);
				msg.setData(data);
				((Messenger)clients.get(i)).send(msg);
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
	
	private void broadcastExitStatus(final boolean result, 
									 final String reason, 
									 final String adtype) {
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				final Bundle data = new Bundle();
				// response is the constant 6, the same as what. The outcome travels in result,
				// reason and adtype.
				data.putInt("response", 6);
				data.putBoolean("result", result);
				data.putString("reason", reason);
				data.putString("adtype", adtype);
				final Message msg = Message.obtain(null, 6);
				msg.setData(data);
				((Messenger)clients.get(i)).send(msg);
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
	
	private void broadcastTermsResponse(final int response) {
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				final Bundle data = new Bundle();
				data.putInt("response", response);
				// what 5 carries the decline-terms result.
				final Message msg = Message.obtain(null, 5);
				msg.setData(data);
				((Messenger)clients.get(i)).send(msg);
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
	
}
