/*
 * Holds a device id, application id and status, together with static lookups that describe the
 * installed app or the service state as strings. Each lookup falls back to "NotAvailable" when the
 * value can't be read, except that a null version name is returned as it is. ActivationManager
 * builds an instance with status "Active" and copies its getters into the intent that opens the
 * Terms & Conditions screen.
 */
package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.service.WelreNexService;

import java.util.HashMap;
import java.util.Map;

/**
 * The three fields are set only by the three-argument constructor and have no setters, so an
 * instance made with the empty constructor returns null from every getter.
 */
public class ActivationDetails
{
    private String deviceId;

    private String applicationId;

    private String status;

    public ActivationDetails()
    {
    }

    public ActivationDetails(String deviceId, String applicationId, String status)
    {
        super();
        this.deviceId = deviceId;
        this.applicationId = applicationId;
        this.status = status;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public String getStatus()
    {
        return status;
    }

    /**
     * Returns the upper-cased installer package name, or "NotAvailable".
     */
    public static final String getInstallerStore(Context ctx) {
        String installerStore = null;

        try {
            String packageName = ctx.getPackageName();
            // A missing installer yields null here, and a thrown exception leaves the value null,
            // so both cases end in "NotAvailable".
            installerStore = ctx.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e) {

        }

        // Upper-casing uses the default locale, e.g. "com.android.vending" becomes
        // "COM.ANDROID.VENDING".
        return installerStore != null ? installerStore.toUpperCase() : "NotAvailable";
    }

    /**
	 * Returns the category from the service status bundle, or "NotAvailable".
	 */
	public static final String getCategory(Context ctx)
	{
        try
        {
            String category =  null;
            // The service's static bundle is shared state that can still be null, in which case
            // "NotAvailable" is returned without any tracking.
            if(WelreNexService.statusBundle != null)
                category= WelreNexService.statusBundle.getString("category");
            return category != null ? category : "NotAvailable";

        }
        catch(Exception e)
        {
            // On failure the exception's simple class name and message go out as an "Error" event
            // under errorCode and errorMessage before the fallback is returned.
            Map<String, Object> map = new HashMap<String, Object>();
            String name = e.getClass().getSimpleName();
            String description = e.getMessage();
            map.put("errorCode",name);
            map.put("errorMessage", description);
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(ctx, "AnchoSDK");
            tracker.track(ctx, "Error", map, null);
            return "NotAvailable";
        }
	}

    /**
     * Returns the application version name, or "NotAvailable".
     */
    public static final String getVersionName(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Only a thrown exception, such as a missing package, leads to "NotAvailable"; a null
            // versionName is passed through.
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (Exception e) {

        }
        return "NotAvailable";
    }

}
