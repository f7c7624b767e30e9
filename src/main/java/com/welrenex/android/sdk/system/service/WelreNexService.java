/*
 * Runs the SDK's background work one intent at a time on an IntentService worker thread. Before
 * routing each intent, it makes sure app metadata has been fetched into the shared static
 * statusBundle. It then routes the intent by its action string to a freshly built handler or to an
 * analytics call. Clients bind to get a Messenger whose MessengerHandler adds or removes their
 * reply Messengers in the clients list. Several handlers receive that same list, and sendAdStatus
 * uses it to push advert results back.
 */
package com.welrenex.android.sdk.system.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welrenex.android.sdk.appwall.AppWallIntentHandler;
import com.welrenex.android.sdk.appwall.PrefetchHandler;
import com.welrenex.android.sdk.devicereg.eligibility.EligibilityCheckReceiver;
import com.welrenex.android.sdk.devicereg.eligibility.EligibilityResponseReceiver;
import com.welrenex.android.sdk.devicereg.registration.RegistrationReceiver;
import com.welrenex.android.sdk.devicereg.termsandconditions.AcceptTermsReceiver;
import com.welrenex.android.sdk.devicereg.termsandconditions.DeclineTermsReceiver;
import com.welrenex.android.sdk.interstitials.InterstitialAdLauncher;
import com.welrenex.android.sdk.offer.AlarmIntentHandler;
import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelreNexService extends IntentService {
    private static final String TAG = WelreNexService.class.getSimpleName();

    /**
     * App metadata fetched from the server: category, status and package name
     */
    public static Bundle statusBundle = null;

    /**
     * Used for cross-process communication
     */
    private final Messenger messenger = new Messenger(new MessengerHandler(this));
    /**
     * Reply Messengers of bound clients. MessengerHandler fills it, and the handlers that answer
     * clients share it by reference. sendAdStatus drops any entry whose send throws
     * RemoteException.
     */
    final ArrayList clients = new ArrayList();

    private Context context;
    private BootCompletedHandler bootHandler;
    private AlarmIntentHandler broadcastRepeatingHandler;
    private RegistrationReceiver registrationHandler;
    private AcceptTermsReceiver acceptTermsHandler;
    private DeclineTermsReceiver declineTermsHandler;
    private InterstitialAdLauncher interstitialHandler;
    private EligibilityCheckReceiver eligibilityCheckHandler;
    private EligibilityResponseReceiver eligibilityResponseHandler;

    private AppWallIntentHandler appWallHandler;
    private PrefetchHandler prefetchAppWallHandler;

    /**
     * Sends one RESPONSE_ADVERT_DATA message to each registered client, with a fresh bundle
     * holding the result, reason and ad type. For example, with three clients where index 1 has
     * died, i runs 2, 1, 0. Index 1 is removed, and index 0 is still the same client when it is
     * reached.
     */
    private void sendAdStatus(final boolean didAdLaunch, final String reason, final String adType) {
		for (int i = clients.size() - 1; i >= 0; i--) {
		    try {
		    	final Bundle bundle = new Bundle();
			    bundle.putInt("response", MessengerHandler.RESPONSE_ADVERT_DATA);
			    bundle.putBoolean("result", didAdLaunch);
			    // Return the reason of failure to the sdk user so they can deal with the failure accordingly
				bundle.putString("reason", reason);
			    bundle.putString("adtype", adType);

			    // The code is set both as the message's what and as the response entry in the
			    // bundle, so a client can read it either way.
			    final Message msg = Message.obtain(null, MessengerHandler.RESPONSE_ADVERT_DATA);
			    msg.setData(bundle);
			    ((Messenger) clients.get(i)).send(msg);
		    } catch (final RemoteException e) {
		    	// The client is dead, remove it from the list
				// We are going backwards and so index will remain correct
				clients.remove(i);
		    }
		}
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
		// Every handler below gets the application context rather than the service itself.
		context = getApplicationContext();
        String action;
		// Any Throwable from the fetch or the JSON parsing is reported to analytics as an Error
		// event and swallowed. statusBundle then stays null, the fetch is tried again on the next
		// intent, and this intent is still routed below.
		try {
			if (statusBundle == null) {
				// Get metadata from server if it is null
				ApiUrls.getInstance(context);
				final String appMetadataUrl = ApiUrls.getAppMetadataUrl();
				final ApiClient apiClient = new ApiClient(context);
				final ApiResponse apiResponse = apiClient.get(appMetadataUrl);
				String category = null;
				String status = null;
				String packageName = null;
	
				// Only a 200 response is parsed; any other status fills all three fields with
				// NotAvailable. For a body of {"status":"live"}, the bundle gets category
				// NotAvailable, status live and packageName NotAvailable.
				if (apiResponse.getStatusCode() == 200) {
				    final JSONObject metadata = apiResponse.getBody();
				    if (metadata.has("categoryName")) {
				    	category = metadata.getString("categoryName");
				    }
				    if (category == null) {
				    	category = "NotAvailable";
				    }
	
				    if (metadata.has("status")) {
				    	status = metadata.getString("status");
				    }
				    if (status == null) {
				    	status = "NotAvailable";
				    }
	
				    if (metadata.has("packageName")) {
				    	packageName = metadata.getString("packageName");
				    }
				    if (packageName == null) {
				    	packageName = "NotAvailable";
				    }
				} else {
				    category = "NotAvailable";
				    status = "NotAvailable";
				    packageName = "NotAvailable";
				}
	
				final Bundle bundle = new Bundle();
				bundle.putString("category", category);
				bundle.putString("status", status);
				bundle.putString("packageName", packageName);
				// Assigned only after all three keys are set. Once it is non-null, this method
				// never fetches it again.
				statusBundle = bundle;
			}
		} catch (final Throwable t) {
			final Map<String, Object> options = new HashMap<String, Object>();
			options.put("errorCode", t.getClass().getSimpleName());
			options.put("errorMessage", t.getMessage());
			AnalyticsTracker
				.getInstance(context, "AnchoSDK").track(context, "Error", options, null);
		}

		// Routing uses the exact action string. Each branch builds a new handler for this one
		// intent and returns, so the handler fields only hold the most recent instance. An action
		// that matches no branch is ignored.
		action = intent.getAction();
		if (action.equals("SET_BROADCAST_REPEATING")) {
		    // handle it when time event for repeating aler fires. the alarm is
			// scheduled in boot completed
		    broadcastRepeatingHandler = new AlarmIntentHandler(context);
		    broadcastRepeatingHandler.handleIntent(intent);
		    return;
		} else if (action.equals("ELIGIBILITY_CHECK")) {
		    /** Check eligibility */
		    eligibilityCheckHandler = new EligibilityCheckReceiver(context);
		    eligibilityCheckHandler.handleIntent(intent);
		    return;
		} else if (action.equals("REGISTRATION")) {
		    /** Register new device */
		    registrationHandler = new RegistrationReceiver(context);
		    registrationHandler.handleIntent(intent);
		    return;
		} else if (action.equals("ACCEPT_TERMS")) {
		    /** Accept terms sent back to user */
		    acceptTermsHandler = new AcceptTermsReceiver(context, clients);
		    // Passing clients lets this handler reply to bound clients directly, as the decline,
		    // eligibility response and prefetch handlers also do.
		    acceptTermsHandler.handleIntent(intent);
		    return;
		} else if (action.equals("DECLINE_TERMS")) {
		    /** Decline terms sent back to user */
		    declineTermsHandler = new DeclineTermsReceiver(context, clients);
		    declineTermsHandler.handleIntent(intent);
		    return;
		} else if ("LOG_APP_INSTALL".equals(intent.getAction())) {
			// log SDK/app install running event in analytics service
			AnalyticsTracker
					.getInstance(context, "AnchoSDK")
					.track(context, "SDKInstall", null, null);
			return;
		} else if ("LOG_APP_LAUNCH".equals(intent.getAction())) {
			// log SDK/app launch running event in analytics service
			AnalyticsTracker
					.getInstance(context, "AnchoSDK")
					.track(context, "SDKLaunch", null, null);
			return;
		} else if ("LOG_PARTNER_EVENT".equals(intent.getAction())) {
			// log partner name event in analytics service
			final HashMap<String, String> partnerMap =
					(HashMap<String, String>) intent.getSerializableExtra("partnerMap");
			final String partnerEventName = intent.getStringExtra("partnerEventName");
			final String appSection = intent.getStringExtra("appSection");
			// The partner map is sent as a JSON string under partnerData. appSection goes to track
			// as its own argument rather than into options.
			final Map<String, Object> options = new HashMap<String, Object>();
			options.put("partnerData", new JSONObject(partnerMap).toString());
			options.put("partnerEventName", partnerEventName);
			AnalyticsTracker
					.getInstance(context, "AnchoSDK")
					.track(context, "PartnerEvent", options, appSection);
			return;
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			/** Handle boot up */
		    bootHandler = new BootCompletedHandler(context);
		    bootHandler.handleBootIntent(intent);
		    return;
		} else if (action.equals("INTERSTITIAL_AD")) {
		    /** Sends an advert to the user through the SDK */
		    interstitialHandler = new InterstitialAdLauncher(context);
		    interstitialHandler.launch(intent);
		    return;
		} else if (action.equals("SEND_AD_STATUS")) {
		    /** Sends advert status back to the clients */
		    final boolean didAdLaunch = intent.getBooleanExtra("success", false);
		    final String reason = intent.getStringExtra("reason");
		    final String adType = intent.getStringExtra("adtype");
		    sendAdStatus(didAdLaunch, reason, adType);
		    return;
		} else if (action.equals("SEND_ELIGIBILITY_RESPONSE")) {
		    eligibilityResponseHandler = new EligibilityResponseReceiver(context, clients);
		    eligibilityResponseHandler.handleIntent(intent);
		    return;
		} else if (action.equals("APP_WALL")) {
			appWallHandler = new AppWallIntentHandler(context);
			appWallHandler.handleIntent(intent);
			return;
		} else if ("PREFETCH_APP_WALL".equals(action)) {
			prefetchAppWallHandler = new PrefetchHandler(context, clients);
			prefetchAppWallHandler.handleIntent(intent);
			return;
		}
    }

    public WelreNexService() {
    	// The name given to IntentService names its worker thread.
    	super(TAG);
    }

    @Override
    public IBinder onBind(final Intent intent) {
    	// A client must bind here and send REQUEST_REGISTER with replyTo set before anything that
    	// replies through the clients list can reach it.
    	return messenger.getBinder();
    }
}
