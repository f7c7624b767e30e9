/*
 * Builds analytics ping URLs and sends them one at a time. The constructor gathers device and app
 * fields into defaultParams, restores any queue saved in logQueue.data and starts sending.
 * logEvent merges the defaults, the caller's params and per-event fields, encodes them into a
 * query URL and appends it to pendingUrls. sendNextPending hands the head of the queue to
 * PingTask, whose completion calls onPingComplete to send the next one. The static helpers fetch
 * the shared tracker from TrackerFactory to log funnel steps, and scheduleAlarm and cancelAlarm
 * manage a repeating broadcast to OCBroadcastReceiver.
 */
package com.welrenex.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class WelreNexTracker {
  /**
   * Synchronized queue of URL objects: logEvent appends at the end and sendNextPending takes from
   * the front.
   */
  List pendingUrls;
  private Context appContext;
  private String baseUrl = null;
  /**
   * Fields sent with every event; logEvent copies them into a new map before building, because
   * buildUrl empties the map it is given.
   */
  private Map defaultParams;

  WelreNexTracker(Context context, String baseUrl,
      String appStore, String installerData) {
    appContext = context;
    this.baseUrl = baseUrl;

    // get the device ID
    String deviceId = null;
    String deviceidType = null;
    // The IMEI is only read when READ_PHONE_STATE is granted; otherwise deviceId stays null and
    // the ANDROID_ID fallback is used.
    int hasPermission = appContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
      TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = tm.getDeviceId();
    }

    // Fallback order is IMEI, then ANDROID_ID, then "NotAvailable", with deviceidType naming
    // whichever source supplied the id.
    if (deviceId != null && deviceId.length() != 0) {
      deviceidType = "IMEI";
    } else {
      deviceId = Secure.getString(appContext.getContentResolver(),
          Secure.ANDROID_ID);
      if (deviceId != null && deviceId.length() != 0) {
        deviceidType = "ANDROID_ID";
      } else {
        deviceId = "NotAvailable";
        deviceidType = "NotAvailable";
      }
    }

    // get device resolution
    WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Raw display size in pixels for the current orientation, sent as anxw and anxh.
    int width = display.getWidth();
    int height = display.getHeight();
    Point screenSize = new Point(width, height);

    // setup the default parameters
    AdUtils adUtils = new AdUtils(this);
    adUtils.advertisingId = deviceId;
    adUtils.advertisingIdType = deviceidType;

    defaultParams = new HashMap();
    defaultParams.put("hostingApplicationId", SdkUtils.getAppId(context));
    defaultParams.put("anxpt", "Android");
    defaultParams.put("model", DeviceInfo.getModel());
    defaultParams.put("brand", DeviceInfo.getManufacturer());
    defaultParams.put("serviceProvider", DeviceInfo.getNetworkOperator(appContext));
    defaultParams.put("anxpv", DeviceInfo.getOsVersion());
    defaultParams.put("anxui", adUtils.advertisingId);
    defaultParams.put("anxut", adUtils.advertisingIdType);
    defaultParams.put("anxuu", SdkUtils.getUniqueUserId(context));
    defaultParams.put("store", appStore);
    defaultParams.put("storeCategory", AppInfo.lookupCategory(context));
    defaultParams.put("anxa", "AnchoSDK");
    defaultParams.put("anxw", String.valueOf(screenSize.x));
    defaultParams.put("anxh",String.valueOf(screenSize.y));
    defaultParams.put("anxv", SdkUtils.getProperty("sdkversionstring"));
    defaultParams.put("anxd", installerData);
    double screenDiagonal = DeviceInfo.getScreenDiagonal(context);
    // Exactly one decimal, US separator, no grouping: a diagonal of 5.0 gives "5.0", and 1234
    // gives "1234.0" rather than "1,234.0".
    NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    numberFormat.setGroupingUsed(false);
    numberFormat.setMaximumFractionDigits(1);
    numberFormat.setMinimumFractionDigits(1);
    defaultParams.put("displaySize", numberFormat.format(screenDiagonal));
    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
    int densityDpi = metrics.densityDpi;
    defaultParams.put("pixelDensity", String.valueOf(densityDpi));
    defaultParams.put("hostingApplicationVersion", AppInfo.lookupVersion(context));

    // restore the queue of unsent URLs saved earlier, if any
    if (null == pendingUrls) {
      try {
        // The file is closed whether or not it reads.
        try (FileInputStream fis = appContext.openFileInput("logQueue.data")) {
          ObjectInputStream ois = new ObjectInputStream(fis);
          pendingUrls = Collections.synchronizedList((ArrayList) ois.readObject());
        }
        // Deleted only after a successful read, so the same saved URLs are not restored again by a
        // later tracker.
        appContext.deleteFile("logQueue.data");
      } catch (Exception e) {
        pendingUrls = Collections.synchronizedList(new ArrayList());
      }
    }

    // Starts sending the restored queue right away if the network is up.
    sendNextPending();
  }

  WelreNexTracker() {
  }

  public void setGroup(String group) {
    // Stored in the defaults, so every event logged after this carries anxg.
    defaultParams.put("anxg", group);
  }

  private void sendNextPending() {
    // Sends at most one URL per call. The URL leaves the queue before PingTask runs, and when
    // there is no network it stays queued until the next logEvent or completion.
    boolean pendingUrlExists = pendingUrls.size() > 0 ? true : false;
    if (pendingUrlExists && UrlBuilder.isNetworkConnected(appContext)) {
      URL nextUrl = (URL) pendingUrls.remove(0);
      new PingTask(this).execute(new URL[] { nextUrl });
    }
  }

  /**
   * Called by PingTask once a URL has been sent or has failed, so the next queued URL goes out.
   */
  static void onPingComplete(WelreNexTracker tracker, URL url) {
    // Chains the queue: each finished ping starts the next, so only one PingTask runs at a time
    // from this path.
    tracker.sendNextPending();
  }

  void logInstall(Context context) {
    logEvent(context, "SDKInstall", null);
  }

  /**
   * The order of puts sets precedence: caller params override defaults, and the per-event fields
   * written afterwards override both.
   */
  public void logEvent(Context context, String type, Map params) {
    try {
      Map microAppparams = new HashMap<String, String>();
      // apply the default params
      microAppparams.putAll(defaultParams);

      if (params != null) {
        microAppparams.putAll(params);
      }
      // The context's class name, e.g. the calling activity, identifies which screen logged the
      // event.
      String section = context.getClass().getName();
      microAppparams.put("anxs", section);
      // Locale.US keeps the digits ASCII whatever the device locale; the time is UTC, as its Z says.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String mobileDateTime = dateFormat.format(new Date());
      microAppparams.put("mobileDateTime", mobileDateTime);
      microAppparams.put("anxe", type);
      String eventId = UUID.randomUUID().toString();
      microAppparams.put("anxi", eventId);
      Random r = new Random();
      // A random value from 0 to 99 on each event.
      microAppparams.put("anxr", ""+r.nextInt(100));
      Calendar c = Calendar.getInstance();
      // The millisecond field of the current time, 0 to 999, not a running counter.
      int milisecond=c.get(Calendar.MILLISECOND);
      microAppparams.put("anxsq",""+milisecond);
      WindowManager windowManager = (WindowManager) appContext.
        getSystemService(Context.WINDOW_SERVICE);
      Display mdisp = windowManager.getDefaultDisplay(); 
      int deviceOrientation = mdisp.getRotation();
      String orientationStatus = null;
      // Any rotation not matched leaves orientationStatus null, which buildUrl writes as the text
      // "null".
      switch (deviceOrientation) {

        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
          orientationStatus = "landscape";
          break;
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
          orientationStatus = "portrait";
          break;
      }
      microAppparams.put("deviceOrientation", orientationStatus);
      String pingUrl = buildUrl(microAppparams);
      URL url = new URL(pingUrl);
      pendingUrls.add(url);
      // Appending before sending keeps events in order behind any URLs already queued.
      sendNextPending();
    } catch (Exception e) {
      // Any failure, such as a malformed URL, drops the event after printing the trace.
      e.printStackTrace();
    }
  }

  /**
   * Appends params as a query string, e.g. {a="1", b=null} gives baseUrl + "?a=1&b=null", with
   * order following the map's iteration. Each entry is removed while it is read, so the passed map
   * ends up empty.
   */
  String buildUrl(Map params) {
    String ret = baseUrl;
    if (params != null) {
      StringBuilder buf = new StringBuilder();
      String prefix;
      int i = 0;
      Iterator iter = params.keySet().iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        String value = (String) params.get(key);
        if (value == null) {
          value = "null";
        }
        iter.remove();
        try {
          // Form encoding turns a space into "+" and "&" into "%26", so values cannot break the
          // query; on an encoding error the raw text is used.
          key = URLEncoder.encode(key, "utf-8");
          value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch(NullPointerException e){
          e.printStackTrace();
        }
        // The first pair gets "?" and every later one "&", so baseUrl is expected to carry no
        // query of its own.
        if (i == 0) {
          prefix = "?";
        } else {
          prefix = "&";
        }
        buf.append(String.format("%s%s=%s", prefix, key, value));
        i++;
      }
      ret = ret + buf.toString();
    }
    return ret;
  }
  static void logAdDeliveryStep(String funnelId, String funnelStep, String adCount,
      String adSequence, String adId, String campaignID, String campaignType, String campaignName,
      String advertiserId, String advertiserName, String campaignTypeId, Context context) {
    // Every static helper logs through the tracker held by TrackerFactory for this context, not
    // through a new instance.
    TrackerFactory tf= TrackerFactory.get(context);
    WelreNexTracker welrenexTrack=tf.getTracker();
    Map data=new HashMap();
    data.put("funnelId", funnelId);
    data.put("funnelStep",funnelStep);
    data.put("adCount", adCount);
    data.put("adSequence", adSequence);
    data.put("adId", adId);
    data.put("campaignId", campaignID);
    data.put("campaignType", campaignType);
    data.put("campaignName", campaignName);
    data.put("advertiserId", advertiserId);
    data.put("advertiserName", advertiserName);
    data.put("campaignTypeId", campaignTypeId);
    welrenexTrack.logEvent(context, "AdDeliveryStep",data);
  }

  static void logUserActivationStep(Context context, String funnelId, String funnelStep, String remark) {
    TrackerFactory tf = TrackerFactory.get(context);
    WelreNexTracker welrenexTrack = tf.getTracker();
    HashMap data=new HashMap();
    data.put("funnelId", funnelId);
    data.put("funnelStep",funnelStep);
    data.put("remark", remark);
    welrenexTrack.logEvent(context, "UserActivationStep", data);
  }
  static void logAdDisplayStep(RequestParams params, Context context){
    TrackerFactory tf= TrackerFactory.get(context);
    WelreNexTracker welrenexTrack=tf.getTracker();
    Map data=new HashMap();
    // Uses the same keys as logAdDeliveryStep, filled from the request's fields; a null getter
    // result is sent as "null".
    data.put("funnelId",params.getName());
    data.put("funnelStep",params.getTitle());
    data.put("adId",params.getDescription());
    data.put("campaignId",params.getImageUrl());
    data.put("campaignType",params.getLink());
    data.put("campaignName",params.getCurrency());
    data.put("advertiserId", params.getCategory());
    data.put("advertiserName", params.getExpiry());
    data.put("campaignTypeId",params.getPayout());
    welrenexTrack.logEvent(context, "AdDisplayStep", data);
  }
  static void logAppWallDisplayStep(RequestParams params, Context context){
    TrackerFactory tf= TrackerFactory.get(context);
    WelreNexTracker welrenexTrack=tf.getTracker();
    Map data = new HashMap();
    data.put("funnelId", params.getName());
    data.put("funnelStep", params.getTitle());
    // Extra entries are copied after the funnel keys, so an extra named funnelId or funnelStep
    // overrides them.
    if(params.params!=null){
      Set<String> mapKeys = params.params.keySet();
      for( String key : mapKeys ) {
        data.put(key, params.params.get(key));
      }
    }
    welrenexTrack.logEvent(context, "AppWallDisplayStep", data);
  }
  /**
   * Fires right away, then repeats every "checkfrequency" milliseconds using wall-clock time.
   * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so repeated calls
   * do not stack alarms.
   */
  static void scheduleAlarm(Context context, boolean isBoot) {
    Intent intent = new Intent(context, OCBroadcastReceiver.class);
    intent.setAction("SET_BROADCAST_REPEATING");
    if (isBoot) intent.putExtra("boot", true);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_ACTION);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // Throws NumberFormatException if the property is not an integer, before any alarm is set.
    int alarmFrequency = Integer.valueOf(SdkUtils.getProperty("checkfrequency"));
    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), alarmFrequency, pendingIntent);
  }

  static void cancelAlarm(Context context) {
    Intent intent = new Intent(context, OCBroadcastReceiver.class);
    intent.setAction("SET_BROADCAST_REPEATING");
    // The intent is built with the same receiver, action and request code as in scheduleAlarm, so
    // the alarm manager matches and cancels that alarm; the boot extra plays no part in the match.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_ACTION);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }
}
