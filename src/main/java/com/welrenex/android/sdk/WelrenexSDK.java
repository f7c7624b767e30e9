package com.welrenex.android.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import com.celltick.lockscreen.Lockscreen;
import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.analytics.event.SDKEventFactory;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.api.SdkUtils;
import com.welrenex.android.sdk.system.api.TermsManager;
import com.welrenex.android.sdk.system.http.cookie.PersistentCookieStore;
import com.welrenex.android.sdk.system.service.WelreNexService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * This is the primary class in the Welrenex SDK.<br>
 * <p>
 * Requests are forwarded to {@link WelreNexService}; results are delivered to the
 * registered {@link AdResultReceiver} instances.<br>
 * <br>
 * <b>setBaseUrl( String baseUrl, int environment, String apiKey )</b> - Optional - Sets the API endpoint and clears the
 * stored SDK preferences and cookies.<br>
 * <br>
 * <b>showInterstitialAd( String appSection, boolean frequencyFlag )</b> - Retrieve a full page interstitial ad optionally
 * providing a section name to associate with the call.<br>
 * <br>
 * <b>showAppWallAd( String appSection )</b> - Retrieve an app-wall ad optionally providing a section name to associate with the call<br>
 * <br>
 * <b>prefetchAppWall( AdPrefetchListener listener, String appSection )</b> - Optional asynchronous call that prefetches the
 * app wall so it can be shown with the prefetched URL while that URL has not expired.<br>
 * <br>
 * <b>isLockscreenEnabled()</b> - Returns whether the lockscreen library is present and enabled.<br>
 * <br>
 * <b>setLockscreenEnabled(boolean enabled)</b> - Enables or disables the lockscreen library, if present. It is only enabled
 * when the user has accepted the terms and conditions.<br>
 * <br>
 * <b>logWelrenexEvent( String eventName, Map eventData, String appSection )</b> - Sends a partner event to the service.<br>
 */
public class WelrenexSDK {

    /**
     * Clearing this preferences file in setBaseUrl also drops the firstLaunch flag that the
     * constructor reads.
     */
    public static final String PREFS_NAME           = "ANCHO_SDK_PREFS";
    public static final String APP_SECTION          = "appSection";
    public static final String FREQUENCY_FLAG       = "frequencyFlag";

    private static WelrenexSDK instance = null;

    private final Context context;
    /**
     * A plain list with no locking. A receiver may appear more than once and is then notified once
     * per entry.
     */
    private final ArrayList receivers = new ArrayList();
    /**
     * Listeners waiting for the next prefetch reply. ResultHandler notifies all of them and then
     * empties the list.
     */
    final ArrayList prefetchListeners = new ArrayList();
    /**
     * ResultHandler uses Handler's no-argument constructor, so it binds to the Looper of the
     * thread that first calls getInstance, and that thread must have a Looper.
     */
    final Messenger replyMessenger = new Messenger(new ResultHandler(this));
    /**
     * Set together with prefetchExpiry by ResultHandler on a successful prefetch reply, and reset
     * together by clearAppWallPrefetched.
     */
    String prefetchedUrl;
    Date prefetchExpiry;
    private boolean lockscreenEnabled = false;
    private final ServiceConnection serviceConnection = new WelrenexServiceConnection(this);

    /**
     * Status codes carried in eligibility replies. ResultHandler adds a reason only for
     * ELIGIBILITY_INELIGIBLE and ELIGIBILITY_FAILED.
     */
    public static final int ELIGIBILITY_ACTIVE = 1;
    public static final int ELIGIBILITY_INELIGIBLE = 2;
    public static final int ELIGIBILITY_UNREGISTERED = 3;
    public static final int ELIGIBILITY_ELIGIBLE = 4;
    public static final int ELIGIBILITY_SKIPPED = 5;
    public static final int ELIGIBILITY_FAILED = -1;

    /**
     * Set when the service binds and reset to null when it disconnects.
     */
    Messenger serviceMessenger = null;

    static {
        // Posted rather than run inline, so the probe runs on the main thread even if this class
        // is first loaded on another thread.
        new Handler(Looper.getMainLooper()).post(new AsyncTaskProbe());
    }

    /**
     * Retrieve the instance of the WelrenexSDK
     *
     * @param context
     * @return WelrenexSDK
     */
    public static synchronized WelrenexSDK getInstance(final Context context) {
        // Synchronized so that concurrent first calls still create only one instance.
        if (instance == null) {
                // Only the application context is kept, so the singleton never holds on to an
                // activity.
                if (context.equals(context.getApplicationContext())) {
                instance = new WelrenexSDK(context);
            } else {
                instance = new WelrenexSDK(context.getApplicationContext());
            }
        }

        return instance;
    }

    private WelrenexSDK(final Context ctx) {
        this.context = ctx;
        final PersistentCookieStore cookieStore = PersistentCookieStore.getInstance(context);
        // Session cookies are dropped each time the SDK is created, which happens once per
        // process.
        cookieStore.removeSessionCookies();

        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The install event is logged only while this flag is unset. setBaseUrl clears it, so a
        // later process logs the install again.
        final boolean firstLaunch = settings.getBoolean("firstLaunch", true);
        if (firstLaunch)
        {
            final Intent startIntent = new Intent(context, WelreNexService.class);
            startIntent.setAction("LOG_APP_INSTALL");
            context.startService(startIntent);
            // commit() writes synchronously, so the flag is stored before the constructor returns.
            settings.edit().putBoolean("firstLaunch", false).commit();
        }

        // A launch event is sent every time the SDK is created, including on first launch.
        final Intent startIntent = new Intent(context, WelreNexService.class);
        startIntent.setAction("LOG_APP_LAUNCH");
        context.startService(startIntent);

        try {
            // Looking the class up first turns a missing lockscreen library into a caught
            // ClassNotFoundException before Lockscreen itself is touched.
            Class.forName("com.celltick.lockscreen.Lockscreen");
            Lockscreen.init((Application) ctx.getApplicationContext());
        } catch (ClassNotFoundException e) {
            // not installed
        }
    }

    /**
     * Retrieve check frequency to check eligibility
     *
     * @return Long - How often to check eligibility
     */
    public static Long getCheckFrequency() {
        // Throws NumberFormatException if the property is missing or not a number.
        return Long.parseLong(SdkUtils.getProperty("checkfrequency"));
    }

    /**
     * Set the base web service url for SDK requests and clear the stored SDK preferences and cookies.
     *
     * @param baseUrl String - baseUrl
     * @param environment int - environment
     * @param apiKey String - Api key
     */
    public void setBaseUrl(final String baseUrl, final int environment, final String apiKey) {
        // State tied to the previous endpoint is dropped: event prototypes, SDK preferences
        // including firstLaunch, and the stored cookie preferences.
        SDKEventFactory.clearPrototypes();
        // Built first, so that its constructor's manifest values do not replace the ones set here.
        ApiUrls.getInstance(context);
        ApiUrls.setConfig(baseUrl, environment, apiKey);

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        sharedPreferences.edit().clear().commit();

        final SharedPreferences weSharedPreferences = context.getSharedPreferences("AnchoCookiePrefs", 0);
        weSharedPreferences.edit().clear().commit();
    }

    /**
     * Show full-page interstitial ad
     *
     * @param appSection String - Section in App
     * @param freq       frequency flag passed to the service
     */
    public void showInterstitialAd(String appSection, final boolean freq) {
        // Null becomes an empty string and longer sections are cut, so the service always receives
        // a non-null section.
        if (appSection == null) {
            appSection = "";
        } else if (appSection.length() > 20) {
            appSection = appSection.substring(0, 20);
        }

        final Intent startIntent = new Intent(context, WelreNexService.class);
        startIntent.setAction("INTERSTITIAL_AD");
        startIntent.putExtra(APP_SECTION, appSection);
        startIntent.putExtra(FREQUENCY_FLAG, freq);
        context.startService(startIntent);
    }

    /**
     * Show full-page interstitial ad
     *
     * @param pendingIntent  PendingIntent passed to the service as the next intent
     * @param appSection     Section in App
     * @param frequencyFlag  frequency flag passed to the service
     */
    public void showInterstitialAd(final PendingIntent pendingIntent, String appSection, final boolean frequencyFlag) {
        if (appSection == null) {
            appSection = "";
        } else if (appSection.length() > 20) {
            appSection = appSection.substring(0, 20);
        }

        final Intent startIntent = new Intent(context, WelreNexService.class);
        startIntent.setAction("INTERSTITIAL_AD");
        // The PendingIntent travels to the service under "nextIntent".
        startIntent.putExtra("nextIntent", pendingIntent);
        startIntent.putExtra(APP_SECTION, appSection);
        startIntent.putExtra(FREQUENCY_FLAG, frequencyFlag);

        context.startService(startIntent);
    }

    /**
     * Show app wall ad. Uses the prefetched URL if one is still valid.
     *
     * @param appSection String - Section in App
     */
    public void showAppWallAd(String appSection) {
        if (appSection == null) {
            appSection = "";
        } else if (appSection.length() > 20) {
            appSection = appSection.substring(0, 20);
        }

        final Intent startIntent = new Intent(context, WelreNexService.class);
        startIntent.setAction("APP_WALL");
        startIntent.putExtra(APP_SECTION, appSection);

        // The prefetched URL is attached only while it is unexpired and non-empty. Unlike
        // getAppWallFragment, this does not clear it, so it can be reused until expiry.
        if (this.isAppWallPrefetched()) {
            if (this.prefetchedUrl != null) {
                startIntent.putExtra("prefetchedUrl", this.prefetchedUrl);
            }
        }

        context.startService(startIntent);
    }

    /**
     * Send a partner event to the service.
     *
     * @param partnerEventName
     *            String - Name of the partner event
     * @param partnerMap
     *            Map<String, String> - Extra data that's sent as a part of the partner
     *            event.
     */
    @Deprecated
    public final void logWelrenexEvent(final String partnerEventName, final Map partnerMap) {
        // Passes a null section, which becomes an empty string.
        logWelrenexEvent(partnerEventName, partnerMap, null);
    }

    /**
     * Send a partner event to the service.
     *
     * @param partnerEventName
     *            String - Name of the partner event
     * @param partnerMap
     *            Map<String, String> - Extra data that's sent as a part of the partner
     *            event.
     * @param appSection
     *            String - Section in App
     */
    public final void logWelrenexEvent(final String partnerEventName, final Map partnerMap, String appSection) {
        if (appSection == null) {
            appSection = "";
        } else if (appSection.length() > 20) {
            appSection = appSection.substring(0, 20);
        }

        final Intent startIntent = new Intent(context, WelreNexService.class);
        // Copied into a HashMap because the extra must be Serializable. partnerMap must not be
        // null, since putAll throws on null.
        final Map finalMap = new HashMap();
        finalMap.putAll(partnerMap);
        startIntent.setAction("LOG_PARTNER_EVENT");
        startIntent.putExtra("partnerMap", (HashMap<String, String>) finalMap);
        startIntent.putExtra("partnerEventName", partnerEventName);
        startIntent.putExtra(APP_SECTION, appSection);

        context.startService(startIntent);
    }

    /**
     * Start the eligibility check and bind to the service. Will
     * send result notifications to any registered listeners.
     */
    public final void authorize() {
        {
            // Receivers see, in order, "Authorizing...", "Binding." and later "Attached." from the
            // service connection, once for each service bound. They see "Eligibility Check Failed." if starting or binding
            // throws.
            final Bundle b = new Bundle();
            b.putString("status", "Authorizing...");
            notifyResult(b);
        }

        try {
            {
                final Intent startIntent = new Intent(context, WelreNexService.class);
                startIntent.setAction("ELIGIBILITY_CHECK");
                context.startService(startIntent);
            }
            {
                final Intent intent = new Intent(context, WelreNexService.class);
                // BIND_AUTO_CREATE starts the service if it is not running. The connection then
                // registers replyMessenger so that eligibility replies reach ResultHandler.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // OCService replies only to its bound clients: the full screen ad's, app wall's
                // and terms replies reach replyMessenger only through this binding.
                context.bindService(new Intent(context, OCService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                final Bundle b = new Bundle();
                // Sent as soon as bindService returns, before the connection is established.
                b.putString("status", "Binding.");
                notifyResult(b);
            }

        } catch (final Exception e) {
            // The exception class name and message go to analytics, and the message may be null.
            final HashMap analyticsMap = new HashMap();
            final String code = e.getClass().getSimpleName();
            final String message = e.getMessage();
            analyticsMap.put("errorCode", code);
            analyticsMap.put("errorMessage", message);
            AnalyticsTracker.getInstance(context, "AnchoSDK").track(context, "Error", analyticsMap, null);

            final Bundle b = new Bundle();
            b.putString("status", "Eligibility Check Failed.");
            notifyResult(b);
        }
    }

    /**
     * Forwards the eligibility status and campaign type ids from an eligibility reply to the
     * service. Failures here are only tracked and never reported to receivers.
     */
    final void sendRegistration(final int eligibility, final ArrayList list) {
        try {
            final Intent startIntent = new Intent(context, WelreNexService.class);
            startIntent.setAction("REGISTRATION");
            startIntent.putExtra("status", eligibility);
            startIntent.putExtra("campaignTypeId", list);
            context.startService(startIntent);

        } catch (final Exception e) {
            final HashMap analyticsMap = new HashMap();
            final String code = e.getClass().getSimpleName();
            final String message = e.getMessage();
            analyticsMap.put("errorCode", code);
            analyticsMap.put("errorMessage", message);
            AnalyticsTracker.getInstance(context, "AnchoSDK").track(context, "Error", analyticsMap, null);
        }
    }

    /**
     * Register for results of the SDK's asynchronous actions.
     *
     * @param receiver
     *            The receiver to be notified of the result
     */
    public void registerForResults(final AdResultReceiver receiver) {
        // Duplicates are kept, so a receiver added twice is called twice.
        receivers.add(receiver);
    }

    /**
     * Unregister for results of the SDK's asynchronous actions.
     *
     * @param receiver
     *            The receiver that should no longer be notified
     */
    public void unregisterForResults(final AdResultReceiver receiver) {
        // Removes only one occurrence of the receiver.
        receivers.remove(receiver);
    }

    final void notifyResult(final Bundle b) {
        // Runs on the caller's thread. A receiver that registers or unregisters from inside
        // onResultReceived makes this iterator throw ConcurrentModificationException.
        final Iterator  it = receivers.iterator();
        while (it.hasNext()) {
            ((AdResultReceiver) it.next()).onResultReceived(b);
        }
    }

    /**
     * Retrieve the app wall fragment so you can embed it in your app layout or view pager.
     * The prefetched data is cleared afterwards.
     */
    public Fragment getAppWallFragment(final String appSection)
    {
        final OfferFragment f = new OfferFragment();

        final Bundle arguments = new Bundle();
        // The prefetched URL is used only if still valid. It is cleared below either way, so each
        // prefetch feeds at most one fragment.
        if (this.isAppWallPrefetched()) {
            arguments.putString("prefetchedUrl", this.prefetchedUrl);
        }

        // Each fragment gets a fresh funnel id.
        arguments.putString("funnelId", UUID.randomUUID().toString());
        arguments.putString(APP_SECTION, appSection);

        f.setArguments(arguments);
        this.clearAppWallPrefetched();
        return f;
    }

    /**
     * Prefetch the app wall data.
     *
     * @param adPrefetchListener The listener to be notified when the ad is prefetched or fails to.
     * @param appSection String - Section in App
     */
    public void prefetchAppWall(final AdPrefetchListener adPrefetchListener, String appSection) {
        if (appSection == null) {
            appSection = "";
        } else if (appSection.length() > 20) {
            appSection = appSection.substring(0, 20);
        }

        // With a still-valid prefetch the listener is told synchronously and no request is sent.
        // Otherwise the listener is queued and a new request goes out. Two calls made before a
        // reply send two requests, and the first reply notifies both listeners.
        if (this.isAppWallPrefetched()) {
            if (this.prefetchExpiry != null) {
                final Date now = new Date();
                Boolean validData = false;

                if (now.before(this.prefetchExpiry)) {
                    validData = true;
                }

                if (validData) {
                    adPrefetchListener.onAdPrefetchSuccess(AdPrefetchListener.AD_TYPE_APP_WALL);
                    return;
                }

            }
        }

        this.prefetchListeners.add(adPrefetchListener);

        final Intent startIntent = new Intent(context, WelreNexService.class);
        startIntent.putExtra(APP_SECTION, appSection);
        startIntent.setAction("PREFETCH_APP_WALL");
        context.startService(startIntent);
    }

    /**
     * Determine if an app wall has been prefetched.
     */
    public boolean isAppWallPrefetched() {
        // True only when the expiry lies strictly in the future and the URL is non-empty. An
        // expired prefetch counts as absent even before it is cleared.
        Date now = new Date();
        Boolean isPrefetched = false;

        if (this.prefetchExpiry != null) {
            if (this.prefetchExpiry.after(now)) {
                if (this.prefetchedUrl != null) {
                    if (this.prefetchedUrl.length() > 0) {
                        isPrefetched = true;
                    }
                }
            }
        }
        return isPrefetched;
    }

    /**
     * Clear the prefetched data so that another prefetch call can be called.
     */
    public void clearAppWallPrefetched() {
        // Both fields are reset together, so isAppWallPrefetched stays false until the next
        // successful prefetch reply.
        this.prefetchExpiry = null;
        this.prefetchedUrl = null;
    }

    public boolean isLockscreenEnabled() {
        log("=> isLockscreenEnabled: " + lockscreenEnabled);
        try {
            // Without the library this returns false and leaves lockscreenEnabled untouched.
            Class.forName("com.celltick.lockscreen.Lockscreen");
            lockscreenEnabled = Lockscreen.getInstance().isEnabled();
            return lockscreenEnabled;
        } catch (ClassNotFoundException e) {
            // not installed
        }
        return false;
    }

    public void setLockscreenEnabled(boolean enabled) {
        log("=> setLockscreenEnabled: " + enabled);
        try {
            Class.forName("com.celltick.lockscreen.Lockscreen");
            final Lockscreen lockscreen = Lockscreen.getInstance();
            if (lockscreen != null) {
                // If the locker is already installed, its state is only read back, not changed.
                // Until terms are accepted it is forced off, whatever the argument says.
                if (!lockscreen.isLockerAlreadyInstalled()) {
                    boolean acceptedTermsAndConditions = TermsManager.hasAcceptedTerms(context);
                    log("=> acceptedTermsAndConditions:" + acceptedTermsAndConditions);
                    if (acceptedTermsAndConditions) {
                        lockscreen.setEnabled(enabled);
                    } else {
                        lockscreen.setEnabled(false);
                    }
                }
                lockscreenEnabled = lockscreen.isEnabled();
            }
            log("=> setLockscreenEnabled: " + lockscreenEnabled);
        } catch (ClassNotFoundException e) {
            // not installed
        }
    }

    static void reportError(final Context context, final Throwable throwable) {
        final Map<String, String> errorParams = new HashMap<String, String>();

        final String errorCode = throwable.getClass().getSimpleName();
        final String errorMessage = throwable.getMessage();

        errorParams.put("errorCode", errorCode);
        errorParams.put("errorMessage", errorMessage);

        final WelreNexTracker tracker = TrackerFactory.get(context).getTracker();
        tracker.logEvent(context, "Error", errorParams);
    }

    /**
     * Show Full Screen Ad to user
     */
    public void showFullScreenAd() {
        // show full screen ad
        final Intent intent = new Intent(this.context, OCService.class);
        intent.setAction("EXIT_AD");
        this.context.startService(intent);
    }

    /**
     * Show Full Screen Ad to user. PendingIntent
     * will be executed as soon as Ad is finished.
     *
     * @param intent    PendingIntent to be executed when Ad is dismissed
     */
    public void showFullScreenAd(final PendingIntent intent) {
        // show full screen ad
        final Intent ocIntent = new Intent(this.context, OCService.class);
        ocIntent.setAction("EXIT_AD");
        ocIntent.putExtra("nextIntent", intent);
        this.context.startService(ocIntent);
    }

    /**
     * Show App Wall Ad to user.
     */
    public void showAppWallAd() {
        final Intent intent = new Intent(this.context, OCService.class);
        intent.setAction("AD_WALL");
        this.context.startService(intent);
    }

    public Fragment getAppWallFragment() {
        final Fragment fragment = new OfferFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("funnelId", UUID.randomUUID().toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    // Intentionally a no-op.
    private void log(String s) {
    }

}
