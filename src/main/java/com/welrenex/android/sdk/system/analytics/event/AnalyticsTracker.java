/*
 * Builds analytics events and sends them as GET query strings to the log pixel URL. A single
 * instance, created by getInstance with the first partner name it receives, loads the persisted
 * EventQueue, starts pending uploads and records a session id and UTC start time. sendEvent asks
 * SDKEventFactory for an event, adds the caller's attributes, fills missing keys from the session
 * fields and then from one of two SharedPreferences files, encodes all of it into a URL and queues
 * it. Each call that can add work also calls sendPending, so queued URLs go out once the network
 * allows.
 */
package com.welrenex.android.sdk.system.analytics.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrenex.android.sdk.system.api.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    private static String SDK_PREFS_NAME = "com.welrenex.android.sdk.system.analytics.tracking.UNIFIED_LOGGER_SDK";
    private static String CONSUMER_PREFS_NAME = "com.welrenex.android.sdk.system.analytics.tracking.UNIFIED_LOGGER_CONSUMER";
    private static AnalyticsTracker instance;
	private SharedPreferences sdkPrefs;
	private SharedPreferences consumerPrefs;
	private EventQueue eventQueue = EventQueue.getInstance();

    /**
     * load must run before sendPending and before any enqueue, because EventQueue's list is null
     * until then. sessionFields maps a partner name to that partner's field map, and only this
     * constructor's partner gets one.
     */
    private AnalyticsTracker (Context context, String partnerName) {

        // Give the previous events served a chance to get sent.
        eventQueue.load(context);
        eventQueue.sendPending(context);

        this.partnerName = partnerName;
        this.sessionFields = new HashMap();
        this.sessionFields.put(partnerName, new HashMap());

		this.sdkPrefs = context.getSharedPreferences(SDK_PREFS_NAME, 0);
		this.consumerPrefs = context.getSharedPreferences(CONSUMER_PREFS_NAME, 0);

		((Map) this.sessionFields.get(partnerName)).put("sessionId", UUID.randomUUID().toString());
        ((Map) this.sessionFields.get(partnerName)).put("sessionStart", DATE_FORMAT.format(new Date().getTime()));
    }

    /**
     * Minute precision, always in UTC: 14:05 local time at UTC+2 formats as a T12:05Z suffix.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String partnerName;
    private Map sessionFields;

    /**
     * Only the first call's partnerName is used. Later calls return the same instance and just
     * retry pending uploads with the given context.
     */
    public static AnalyticsTracker getInstance(Context context, String partnerName) {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker(context, partnerName);
                }
            }
        }
        instance.eventQueue.sendPending( context );
        return instance;
    }

	@Deprecated
    public synchronized final void track(Context context, String eventName, Map eventAttributes, String section) {
    	sendEvent(context, eventName, eventAttributes, section, null);
    }

    /**
     * Fields merge by precedence. Values already on the event, meaning its metadata and the
     * caller's attributes, win first, then session fields, then stored preferences, because each
     * later source fills only keys that are still null. Any exception is printed and the event is
     * dropped.
     */
    private synchronized void sendEvent(
            Context context,
            String eventName,
            Map eventAttributes,
            String section,
            String contextId) {
        try {
            // With no section given, the class name of the passed context becomes the section
            // label.
            String sectionName = (section == null ? context.getClass().getName() : section);

            CommonMobileEvent sdkEvent = SDKEventFactory.create(context, eventName, partnerName);
            // Only SDKEvent types take partner attributes; a plain CommonMobileEvent from the
            // factory ignores eventAttributes.
            if (sdkEvent instanceof SDKEvent) {
                ((SDKEvent) sdkEvent).setPartnerAttributes(eventAttributes);
            }
            sdkEvent.setSection(sectionName);
			for (String key: (Set<String>) ((Map) sessionFields.get(partnerName)).keySet()) {
				if (sdkEvent.getData().get(key) == null) {
                    sdkEvent.getData().put(key, ((Map) sessionFields.get(partnerName)).get(key));
				}
			}
			// The AnchoSDK partner reads the SDK preferences file and every other partner reads
			// the consumer file; each value is cast to String.
			if (partnerName.equals("AnchoSDK")) {
				for (String key : sdkPrefs.getAll().keySet()) {
					if (sdkEvent.getData().get(key) == null) {
						sdkEvent.getData().put(key, (String) sdkPrefs.getAll().get(key));
					}
				}
			} else {
				for (String keyCon : consumerPrefs.getAll().keySet()) {
					if (sdkEvent.getData().get(keyCon) == null) {
						sdkEvent.getData().put(keyCon, (String) consumerPrefs.getAll().get(keyCon));
					}
				}
			}
            String logUrl = ApiUrls.getLogPixelUrl();
            logUrl = buildUrl(logUrl, sdkEvent.getData());
			URL url = new URL(logUrl);
			// The URL is queued before sending, so if the device is offline it waits for a later
			// sendPending.
			eventQueue.enqueue(url);
			eventQueue.sendPending(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * partnerName must be the partner given at construction; any other name has no map, and the
     * call throws NullPointerException.
     */
    public final void setSessionFields(Map sessionFields, String partnerName) {
        ((Map) this.sessionFields.get(partnerName)).putAll(sessionFields);
    }

    /**
     * Appends params as a query string, with '?' before the first pair and '&' before later ones.
     * For a url ending in /p and params {a=1, b=x y}, the result ends in /p?a=1&b=x+y, in the
     * map's iteration order.
     */
    private static String buildUrl(String url, Map params) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (params != null) {
            StringBuilder builder2 = new StringBuilder();
            Iterator it = params.keySet().iterator();
            for (int i = 0; it.hasNext(); i++) {
                String key = (String) it.next();
                String value = (String) params.get(key);
                // A null value is sent as the text null instead of being dropped.
                if (value == null) value = "null";
                it.remove();
                try {
                    key = URLEncoder.encode(key, "utf-8");
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                String format;
                if (i == 0) {
                    format = "?%s=%s";
                } else {
                    format = "&%s=%s";
                }
                builder2.append(String.format(format, key, value));
            }
            builder.append(builder2.toString());
        }

        return builder.toString();
    }
}
