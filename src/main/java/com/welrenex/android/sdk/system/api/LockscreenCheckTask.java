/*
 * Runs the eligibility check off the main thread and reports whether it came back active.
 * doInBackground returns checkLockscreen's result, which also stores accepted terms when active.
 * onPostExecute then copies that Boolean into the caller's ResultHolder.
 * TermsManager.hasAcceptedTerms also waits for the result through get().
 */
package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.os.AsyncTask;

import com.welrenex.android.sdk.WelrenexSDK;
import com.welrenex.android.sdk.system.exception.APIException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

final class LockscreenCheckTask extends AsyncTask {

	private Context context;
	private ResultHolder result;
	/**
	 * Stays false unless the check returns the active code.
	 */
	private boolean lockscreenEnabled = false;

	LockscreenCheckTask( Context context, ResultHolder result ) {
		this.context = context;
		this.result = result;
	}

	@Override
	protected final Object doInBackground( Object[] params ) {
		return checkLockscreen();
	}

	@Override
	protected final void onPostExecute( Object result ) {
		super.onPostExecute( result );
		// checkLockscreen always returns a boxed boolean, so the cast and unboxing never see null.
		this.result.setValue( ( (Boolean)result ).booleanValue() );
	}

	private Boolean checkLockscreen() {
		final int eligibilityResult;
		try {
			eligibilityResult = EligibilityChecker.checkEligibility( context );
			// only set the lock screen as active if the result was successful
			if ( eligibilityResult == WelrenexSDK.ELIGIBILITY_ACTIVE ) {
				// Storing the preference makes later hasAcceptedTerms calls read it instead of
				// starting another check.
				TermsManager.storeTermsStatus(context, true);
				lockscreenEnabled = true;
			}
		} catch (IOException e) {
			// Each failure is only printed, and the flag stays false, so a failed request reads as
			// not enabled.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (APIException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return lockscreenEnabled;
	}
}
