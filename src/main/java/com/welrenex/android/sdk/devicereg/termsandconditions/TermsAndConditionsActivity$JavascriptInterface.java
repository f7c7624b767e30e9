package com.welrenex.android.sdk.devicereg.termsandconditions;

import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.service.WelreNexService;

import java.util.ArrayList;

/**
 * Bridge exposed to the terms page as "Android". Both methods send the eligible types to
 * WelreNexService and close the activity.
 */
class TermsAndConditionsActivity$JavascriptInterface
{
	final TermsAndConditionsActivity activity;
	final Context mContext;
	private ArrayList adTypesSupported;

	TermsAndConditionsActivity$JavascriptInterface(TermsAndConditionsActivity activity, Context c, ArrayList adTypesEligible)
	{
		this.activity = activity;
		this.mContext = c;
	    this.adTypesSupported = adTypesEligible;
	}

	@android.webkit.JavascriptInterface
	public void acceptTermsAndConditions()
	{
		// RESULT_OK (-1) is set only on accept. On decline the activity keeps its default result.
		this.activity.setResult(-1);

		Intent intent = new Intent(this.mContext, WelreNexService.class);
		intent.setAction("ACCEPT_TERMS");
		intent.putExtra("funnelId", this.activity.funnelId);
		intent.putExtra("funnelStep", "EULA_ACCEPT");
        intent.putExtra("acceptedTypes", this.adTypesSupported);
		this.mContext.startService(intent);

        this.activity.finish();
	}

	@android.webkit.JavascriptInterface
	public void declineTermsAndConditions()
	{
		Intent intent = new Intent(this.mContext, WelreNexService.class);
		intent.setAction("DECLINE_TERMS");
		intent.putExtra("funnelId", this.activity.funnelId);
		intent.putExtra("funnelStep", "EULA_DENY");
		// The same eligible list goes out as "acceptedTypes" on decline as well as on accept.
		intent.putExtra("acceptedTypes", this.adTypesSupported);
		this.mContext.startService(intent);
		this.activity.finish();
	}
}
