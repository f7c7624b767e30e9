/*
 * Runs a device eligibility check when an intent asks for it and reports checked failures as
 * analytics events. handleIntent filters on the intent action, calls the static
 * EligibilityChecker.checkEligibility with the stored context, and on failure builds an errorCode
 * and errorMessage map for the tracker. The context given to the constructor is the only state and
 * is reused for the check and for every tracker call.
 */
package com.welrenex.android.sdk.devicereg.eligibility;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.api.EligibilityChecker;
import com.welrenex.android.sdk.system.exception.APIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;

public class EligibilityCheckReceiver
{
	private static final String TAG = EligibilityCheckReceiver.class.getSimpleName();

	/**
	 * Set once by the constructor, then passed to the checker, the tracker lookup and the track
	 * call.
	 */
	private Context context;


	public EligibilityCheckReceiver(Context context)
	{
		this.context = context;
	}


	/**
	 * Runs checkEligibility for "ELIGIBILITY_CHECK" intents only; a null action throws here. Each
	 * of the four checked exception types becomes an "Error" analytics event. Unchecked exceptions
	 * reach the caller.
	 */
	public final void handleIntent(Intent intent)
	{
		final String action = intent.getAction();

		// Any other action returns at once, with no check run and no event tracked.
		if (action.equals("ELIGIBILITY_CHECK")) {
			HashMap<String, String> params;
			String eCode;
			String eMessage;

			try {
				EligibilityChecker.checkEligibility(this.context);
			}
			catch (URISyntaxException e) {
				// All four catch blocks share this body, so change them together to keep the
				// "errorCode" and "errorMessage" keys the same.
				params = new HashMap<String, String>();
				// The simple class name, for example "IOException", becomes errorCode, so events
				// group by exception type; if getMessage returns null, the map stores null under
				// errorMessage.
				eCode = e.getClass().getSimpleName();
				eMessage = e.getMessage();

				params.put("errorCode", eCode);
				params.put("errorMessage", eMessage);

				// The tracker is fetched only on failure, under the same "AnchoSDK" name that
				// RegistrationReceiver uses.
				AnalyticsTracker tracker = AnalyticsTracker.getInstance(this.context, "AnchoSDK");
				tracker.track(this.context, "Error", params, null);
			}
			catch (APIException e) {
				params = new HashMap<String, String>();
				eCode = e.getClass().getSimpleName();
				eMessage = e.getMessage();

				params.put("errorCode", eCode);
				params.put("errorMessage", eMessage);

				AnalyticsTracker tracker = AnalyticsTracker.getInstance(this.context, "AnchoSDK");
				tracker.track(this.context, "Error", params, null);
			}
			catch (JSONException e) {
				params = new HashMap<String, String>();
				eCode = e.getClass().getSimpleName();
				eMessage = e.getMessage();

				params.put("errorCode", eCode);
				params.put("errorMessage", eMessage);

				AnalyticsTracker tracker = AnalyticsTracker.getInstance(this.context, "AnchoSDK");
				tracker.track(this.context, "Error", params, null);
			}
			catch (IOException e) {
				params = new HashMap<String, String>();
				eCode = e.getClass().getSimpleName();
				eMessage = e.getMessage();

				params.put("errorCode", eCode);
				params.put("errorMessage", eMessage);

				AnalyticsTracker tracker = AnalyticsTracker.getInstance(this.context, "AnchoSDK");
				tracker.track(this.context, "Error", params, null);
			}
		}
	}

}
