/*
 * Static readers of device identifiers and build properties, each returning a String. Most of them
 * replace a null or empty value with "NotAvailable". SdkUtils.getDeviceImei wraps getImei and maps
 * its null or empty result to "NotAvailable" as well.
 */
package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo
{
    protected DeviceInfo()
    {
    }

    public final static String getAndroidId(Context ctx)
    {
        // The secure setting is returned as read, null included, without the fallback the other
        // getters apply.
        String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                  Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * Returns the device id (IMEI) when READ_PHONE_STATE is granted, else "NotAvailable".
     */
    public final static String getImei(Context ctx)
    {
        String imei = "NotAvailable";
        // The telephony id is requested only when this app or its caller holds READ_PHONE_STATE;
        // otherwise the default stays.
        if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The device id can be null, e.g. on a device without telephony, and is returned
            // unchanged here.
            imei = tm.getDeviceId();
        }

        return imei;
    }

    public static String getSerial()
    {
        String serial = "NotAvailable";
        // The assignment inside the condition reads Build.SERIAL only on API 9 or higher; null,
        // empty or "unknown" in any case, e.g. "UNKNOWN", fall through to "NotAvailable".
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD &&
                (serial = Build.SERIAL) != null &&
                !"".equalsIgnoreCase(serial) && !"unknown".equalsIgnoreCase(serial))
        {
            return serial;
        }
        return "NotAvailable";
    }

    public final static String getModel()
    {
        String model = Build.MODEL;
        if (model == null || model.length() == 0)
        {
            model = "NotAvailable";
        }
        return model;
    }

    public final static String getManufacturer()
    {
        String manufacturer = "NotAvailable";
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.length() != 0)
            manufacturer = Build.MANUFACTURER;
        return manufacturer;
    }

    public final static String getNetworkOperator(Context ctx)
    {
        String networkOps = "NotAvailable";
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // This overwrites the default, so an empty operator name, as with no SIM, is mapped back
        // to "NotAvailable" below.
        networkOps = tm.getNetworkOperatorName();
        if (networkOps == null || networkOps.length() == 0)
            networkOps = "NotAvailable";
        return networkOps;
    }

    public final static String getBuildIncremental()
    {
        String buildIncremental = "NotAvailable";
        if (Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.length() != 0)
            buildIncremental = Build.VERSION.INCREMENTAL;
        return buildIncremental;
    }

    public final static String getOsVersion() {
        String osVersion = "NotAvailable";
        if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() != 0)
            osVersion = Build.VERSION.RELEASE;
        return osVersion;
    }
}
