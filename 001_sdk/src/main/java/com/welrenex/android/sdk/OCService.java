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

import java.util.ArrayList;
import java.util.UUID;

/**
 * Service that handles the SDK's intent actions and reports results to bound clients.
 */
public class OCService extends IntentService {
	private Messenger messenger = new android.os.Messenger(new ServiceMessageHandler(this));

	ArrayList clients = new ArrayList();

	public OCService() {
		super("OCService");
	}

	protected void onHandleIntent(Intent intent) {
		Context applicationContext = getApplicationContext();
		String deviceId = DeviceInfo.getDeviceId(applicationContext);
		String applicationId = AppInfo.getApplicationId(applicationContext);
		try {
			if ("SET_BROADCAST_REPEATING"
					.equalsIgnoreCase(intent.getAction())) {
				boolean afterBoot = intent.getBooleanExtra("boot", false);
				AlarmScheduler.scheduleAlarm(afterBoot, applicationContext);

				if (afterBoot) {
					RepeatingAlarmManager.reset(applicationContext);
					RepeatingAlarmManager.schedule(applicationContext, false);
				}

				return;
			}
			if ("ELIGIBILITY_CHECK".equals(intent.getAction())) {
				EligibilityChecker.check(applicationContext);
				return;
			}

			if ("REGISTRATION".equals(intent.getAction())) {
				int sdkVersion = intent.getIntExtra("status", -1);

				RegistrationManager registrationManager = new RegistrationManager(applicationContext);
				registrationManager.register(sdkVersion, deviceId, applicationId);
				return;
			}

			if ("ACCEPT_TERMS".equals(intent.getAction())) {
				String funnelId = intent.getStringExtra("funnelId");
				String acceptedTypes = intent.getStringExtra("acceptedTypes");
				
				int i = RegistrationManager.acceptTerms(applicationContext, acceptedTypes, funnelId);
				sendEULAAcceptedResponse(i);

				return;
			}

			if ("DECLINE_TERMS".equals(intent.getAction())) {
				String funnelId = intent.getStringExtra("funnelId");
    			
				int i = RegistrationManager.declineTerms(applicationContext, funnelId);
				sendEULADeclinedResponse(i);

				return;
			}

			if ("LOG_APP_INSTALL".equals(intent.getAction())) {
				EventLogger eventLogger = EventLoggerProvider.getInstance(
						applicationContext).getEventLogger();
				eventLogger
						.logBasicEvent(applicationContext, "SDKInstall");
				return;
			}

			if ("LOG_APP_LAUNCH".equals(intent.getAction())) {
				EventLogger eventLogger = EventLoggerProvider.getInstance(
						applicationContext).getEventLogger();
				eventLogger.logEvent(applicationContext, "SDKLaunch",
						null);
				return;
			}

			if ("android.intent.action.BOOT_COMPLETED"
					.equals(intent.getAction())) {
				RepeatingAlarmManager.schedule(applicationContext, true);
				return;
			}

			if ("EXIT_AD".equals(intent.getAction())) {
				String sessionGroupId = UUID.randomUUID().toString();
				PendingIntent pi = (PendingIntent) intent
						.getParcelableExtra("nextIntent");
				try {
					AdSessionManager.showExitAd(getApplicationContext(), pi,
							sessionGroupId);
					
				} catch (Exception e) {
					if (pi != null) {
						pi.send();
					}
					
					EventParams eventParams = new EventParams();
					eventParams.setFunnelId(sessionGroupId);
					eventParams.setFunnelStep("DEFER");
					EventLogger.logEventParams(eventParams, applicationContext);
					
					String errorMessage = "Error: " + e.getMessage();
					sendExitAdStatus(false, errorMessage, "Full Screen Ad");
					throw e;
				}

				return;
			}
			if ("SEND_ELIGIBILITY_RESPONSE".equals(intent.getAction())) {
				int eligibility = intent.getIntExtra("eligibility", -1);
				String body = intent.getStringExtra("body"); // json body
				sendEligibilityResponse(eligibility, body);

				return;
			}

			if ("AD_WALL".equals(intent.getAction())) {
				String groupId = UUID.randomUUID().toString();
				AdSessionManager.showAppWall(getApplicationContext(), groupId);
				
				return;
			}

			if ("SEND_EXIT_AD_STATUS".equals(intent.getAction())) {
				boolean result = intent.getBooleanExtra("success", false);
				String reason = intent.getStringExtra("reason");
				String adtype = intent.getStringExtra("adtype");
				sendExitAdStatus(result, reason, adtype);
			}

			return;
		} catch (Throwable e) {
			e.printStackTrace();
			WelrenexSDK.reportException(applicationContext, e);
		}
	}

	public IBinder onBind(Intent intent) {
		return this.messenger.getBinder();
	}

	private void sendEligibilityResponse(int status, String body) {
		ArrayList msg = this.clients;
		int size = msg.size();
		for (int index = size - 1; index >= 0; index--) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("response", status);
				bundle.putString("eligibility_body", body);
				Message msg1 = Message.obtain(null, 3);
				msg1.setData(bundle);
				((Messenger) msg.get(index)).send(msg1);
			} catch (RemoteException e) {
				msg.remove(index);
			}
		}
	}
	
	private void sendExitAdStatus(boolean result, String reason, String adtype) {
		ArrayList msg = this.clients;
		int size = msg.size();
		for (int index = size - 1; index >= 0; index--) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("response", 6);
				bundle.putBoolean("result", result);
				bundle.putString("reason", reason);
				bundle.putString("adtype", adtype);
				Message msg1 = Message.obtain(null, 6);
				msg1.setData(bundle);
				((Messenger) msg.get(index)).send(msg1);
			} catch (RemoteException e) {
				msg.remove(index);
			}
		}
	}

	private void sendEULAAcceptedResponse(int i) {
		ArrayList msg = this.clients;
		int size = msg.size();
		for (int index = size - 1; index >= 0; index--) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("response", i);
				Message msg1 = Message.obtain(null, 4);
				msg1.setData(bundle);
				((Messenger) msg.get(index)).send(msg1);
			} catch (RemoteException e) {
				msg.remove(index);
			}
		}
	}
	
	private void sendEULADeclinedResponse(int i) {
		ArrayList msg = this.clients;
		int size = msg.size();
		for (int index = size - 1; index >= 0; index--) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("response", i);
				Message msg1 = Message.obtain(null, 5);
				msg1.setData(bundle);
				((Messenger) msg.get(index)).send(msg1);
			} catch (RemoteException e) {
				msg.remove(index);
			}

		}

	}
}
