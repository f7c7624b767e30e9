/*
 * Base analytics event: a flat map of string fields describing the app, the device, its display,
 * the SDK build and the user, all filled once in the constructor. Short keys such as anxa, anxe
 * and anxi are the field names used in the outgoing query string. Subclasses add fields to the
 * protected data map, and AnalyticsTracker reads that map through getData to build the log URL.
 * Copies rebuild the event from scratch instead of copying the map.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.welrenex.android.sdk.system.api.ActivationManager;
import com.welrenex.android.sdk.system.api.DeviceInfo;
import com.welrenex.android.sdk.system.api.Orientation;
import com.welrenex.android.sdk.system.api.SdkUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class CommonMobileEvent implements Cloneable {
	private static final String TAG = CommonMobileEvent.class.getSimpleName();

	protected Context context;
	protected String eventName;
	protected Map data;

	/**
	 * data must exist before the first setter runs. No two setters write the same key, so their
	 * order does not change the result.
	 */
	public CommonMobileEvent(Context context, String applicationName,
			String eventName) {
		this.context = context;
		this.eventName = eventName;
		this.data = new HashMap();

		// SetMetadata
		setApplicationName(applicationName);
		setEventLogId(eventName);
		setEventMetadata();
		setDeviceMetadata(context);
		setDeviceDisplayMetadata(context);
		setCommonMobileLibMetadata(context);
		setUserMetadata(context);
	}

	/**
	 * Passes the stored application name back in, so the copy keeps the application and event
	 * names but gets a new id, random value and timestamps.
	 */
	protected CommonMobileEvent copyEvent() {
		CommonMobileEvent clone = new CommonMobileEvent(this.context,
				(String) this.data.get("anxa"), this.eventName);
		return clone;
	}

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm'Z'", Locale.US);

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private void setApplicationName(String applicationName) {
		this.data.put("anxa", applicationName);
	}

	public final void setSection(String section) {
		if (section != null) {
			this.data.put("anxs", section);
		}
	}

	private void setEventLogId(String eventName) {
		this.data.put("anxe", eventName);
		this.data.put("anxi", UUID.randomUUID().toString());
		// anxr is a random integer from 0 to 99.
		this.data.put("anxr", String.valueOf(new Random().nextInt(100)));
		// anxsq is only the millisecond part of the current time, from 0 to 999.
		this.data.put("anxsq",
				String.valueOf(Calendar.getInstance().get(Calendar.MILLISECOND)));
	}

	private void setEventMetadata() {
		this.data.put("mobileDateTime",
				DATE_FORMAT.format(Calendar.getInstance().getTime()));
	}

	private void setDeviceMetadata(Context context) {
		this.data.put("anxpt", "Android");
		this.data.put("anxpv", DeviceInfo.getOsVersion());
		this.data.put("platformBuildNumber", DeviceInfo.getBuildIncremental());
		this.data.put("model", DeviceInfo.getModel());
		this.data.put("brand", DeviceInfo.getManufacturer());
		this.data.put("serviceProvider", DeviceInfo.getNetworkOperator(context));

	}

	private void setDeviceDisplayMetadata(Context context) {
		int rotation;
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width and height of the default display, in pixels.
		Point size = new Point(display.getWidth(), display.getHeight());
		this.data.put("anxw", String.valueOf(size.x));
		this.data.put("anxh", String.valueOf(size.y));

		// The diagonal is printed with exactly one decimal: 5.47 becomes 5.5 and 6 becomes 6.0.
		this.data.put("displaySize",
				getDiagonalSizeCalculationFormat().format(
						ActivationManager.getScreenDiagonal(context)));
		this.data.put("pixelDensity", String.valueOf(context.getResources().getDisplayMetrics().densityDpi));

		// Any value other than landscape, including undefined, is reported as portrait.
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				rotation = Orientation.PORTRAIT.ordinal();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				rotation = Orientation.LANDSCAPE.ordinal();
				break;
			default:
				rotation = Orientation.PORTRAIT.ordinal();
		}
		// rotation is an Orientation ordinal, so this lookup depends on values() keeping that
		// enum's order.
		this.data.put("deviceOrientation", Orientation.values()[rotation].getLabel());
	}

	/**
	 * Locale.US fixes '.' as the decimal mark on any device locale, and with grouping off, large
	 * values stay plain digits.
	 */
	private NumberFormat getDiagonalSizeCalculationFormat() {
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		// disable grouping separator
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);
		return format;
	}

	private void setCommonMobileLibMetadata(Context context) {
		this.data.put("anxd", SdkUtils.getBuildTime(context));
		this.data.put("anxv", SdkUtils.getProperty("sdkversionstring"));
	}

	private void setUserMetadata(Context context) {
		this.data.put("anxui", SdkUtils.getDeviceImei(context));
		this.data.put("anxuu", SdkUtils.getUniqueUserId(context));
		this.data.put("anxut", SdkUtils.getDeviceIdType(context));
	}
	
	/**
	 * Returns the live map, not a copy; AnalyticsTracker writes merged fields straight into it.
	 */
	public final Map getData() {
	    return this.data;
    }

	@Override
	public String toString() {
		return "=> CommonMobileEvent: " + this.data.toString();
	}
	
	@Override
	protected Object clone() {
		return copyEvent();
	}
}
