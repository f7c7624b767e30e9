/*
 * Static helpers that read device facts from Build fields, Settings.Secure and system services.
 * Each returns a String except the screen diagonal. Most replace a null or empty value with the
 * marker "NotAvailable", so callers can pass the result straight into URL encoding. getAndroidId,
 * and getImei when the permission is granted, return the platform value as is. No state is kept,
 * so every call reads the platform again.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

class DeviceInfo {

    protected DeviceInfo() {
    }

	static String getAndroidId(final Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

    static String getImei(Context context) {
    	// Without READ_PHONE_STATE the device id is not asked for, and the marker is returned
    	// without touching the telephony service.
    	if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")
				== PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		
		} else {
			return "NotAvailable";
		}
    }

    static String getSerial() {
        String serial = null;
        // Build.SERIAL is read only on API level 9 and above; on older levels serial stays null
        // and falls through to the marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            serial = Build.SERIAL;
        }
        // "unknown" counts as absent too, compared ignoring case, alongside null and the empty
        // string.
        if (serial == null || "".equalsIgnoreCase(serial) || "unknown".equalsIgnoreCase(serial)) {
        	return "NotAvailable";
        } else {
        	return serial;
        }
    }

    static String getModel() {
    	String value;
    	if ((value = Build.MODEL) == null || value.length() == 0) {
    		return "NotAvailable";
    	} else {
    		return value;
    	}
    }

	static double getScreenDiagonal(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final float xdpi = metrics.xdpi;
		final float ydpi = metrics.ydpi;
		final int widthPixels = metrics.widthPixels;
		final int heightPixels = metrics.heightPixels;

		// Pixel counts divided by dots per inch give inches; for 1080 by 1920 pixels at 480 dpi on
		// both axes, w is 2.25 and h is 4.0.
		final double h = (double) heightPixels / ydpi;// Height in inches
		final double w = (double) widthPixels / xdpi;// Width in inches

		// Pythagoras on the two sides: sqrt(4.0² + 2.25²) = sqrt(21.0625), about 4.59 inches.
		final double d = Math.sqrt(Math.pow(h, 2) + Math.pow(w, 2));// Diagonal in inches

		return d;
	}

	static String getManufacturer() {
		if (Build.MANUFACTURER == null || Build.MANUFACTURER.length() == 0) {
			return "NotAvailable";
		} else {
			return Build.MANUFACTURER;
		}
	}

	static String getNetworkOperator(final Context context) {
		String value;
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		value = tm.getNetworkOperatorName();
		if (value == null || value.length() == 0) {
			return "NotAvailable";
		} else {
			return value;
		}
	}

	static String getOsVersion() {
		String value;
		if ((value = Build.VERSION.RELEASE) == null || value.length() == 0) {
			return "NotAvailable";
		} else {
			return value;
		}
	}
}
