/*
 * Connects the terms web page to native code: page script calls accept or decline, and each method
 * logs the step through WelreNexTracker with the activity's funnelId. It then starts OCService
 * with a matching action, the funnel id and a step name, and finishes the activity. Only the
 * accept methods set RESULT_OK first.
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

class TermsAndConditionsJavascriptInterface {
    Context mContext;

    final TermsAndConditionsActivity activity;

    /**
     * The activity supplies funnelId and receives setResult and finish, while the context logs and
     * starts the service.
     */
    TermsAndConditionsJavascriptInterface(TermsAndConditionsActivity a, Context c) {
        activity = a;
        mContext = c;
    }

    /**
     * Same as the no-argument version below, except that it also forwards acceptedTypes to
     * OCService as an extra.
     */
    @JavascriptInterface
    public void acceptTermsAndConditions(String acceptedTypes) {
    	
    	// The result must be set before finish for the launching activity to receive it.
    	activity.setResult(Activity.RESULT_OK);
        WelreNexTracker.logUserActivationStep(mContext, activity.funnelId, "EULA_ACCEPTED", "ACCEPT_TERMS");
    	
        Intent startServiceIntent = new Intent(mContext, OCService.class);
        startServiceIntent.setAction("ACCEPT_TERMS");
        startServiceIntent.putExtra("funnelId", activity.funnelId);
        startServiceIntent.putExtra("funnelStep", "EULA_ACCEPT");
        startServiceIntent.putExtra("acceptedTypes", acceptedTypes);
        mContext.startService(startServiceIntent);
        activity.finish();
    }
    
    @JavascriptInterface
    public void acceptTermsAndConditions() {
    	
    	activity.setResult(Activity.RESULT_OK);
        WelreNexTracker.logUserActivationStep(mContext, activity.funnelId, "EULA_ACCEPTED", "ACCEPT_TERMS");
    	
        Intent startServiceIntent = new Intent(mContext, OCService.class);
        startServiceIntent.setAction("ACCEPT_TERMS");
        startServiceIntent.putExtra("funnelId", activity.funnelId);
        startServiceIntent.putExtra("funnelStep", "EULA_ACCEPT");
        mContext.startService(startServiceIntent);
        activity.finish();
    }
    
    /**
     * Sets no result, so the activity ends with the default canceled result.
     */
    @JavascriptInterface
    public void declineTermsAndConditions() {
    	
        //Log the decline event
        WelreNexTracker.logUserActivationStep(mContext, activity.funnelId, "EULA_DECLINED", "DECLINE_TERMS");
    	
        Intent startServiceIntent = new Intent(mContext, OCService.class);
        startServiceIntent.setAction("DECLINE_TERMS");
        startServiceIntent.putExtra("funnelId", activity.funnelId);
        startServiceIntent.putExtra("funnelStep", "EULA_DENY");
        mContext.startService(startServiceIntent);
        activity.finish();
    }
}
