package com.welrenex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welrenex.android.sdk.system.service.WelreNexService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does under Robolectric what Android and the host app do for the SDK: the host's manifest
 * meta-data, then delivering the services it starts (each IntentService intent handled in turn),
 * the bindings, the activities it opens and its alarms (Robolectric itself hands broadcasts to the
 * manifest's receivers). Shared by the example
 * host and the tests.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every activity opened, in order. */
    public final List<Activity> screens = new ArrayList<Activity>();
    /** Activity intents for other apps (links, mail, stores), in order. */
    public final List<Intent> external = new ArrayList<Intent>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    /** A new process of a host app that declares this app id and access token. */
    public Host(int appId, String accessToken) throws Exception {
        for (String[] field : new String[][] {
                {"com.welrenex.android.sdk.WelrenexSDK", "instance"},
                {"com.welrenex.android.sdk.TrackerFactory", "instance"},
                {"com.welrenex.android.sdk.OCService", "config"},
                {"com.welrenex.android.sdk.system.api.ApiUrls", "instance"},
                {"com.welrenex.android.sdk.system.api.ApiUrls", "deviceId"},
                {"com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker", "instance"},
                {"com.welrenex.android.sdk.system.http.cookie.PersistentCookieStore", "instance"},
                {"com.welrenex.android.sdk.system.service.WelreNexService", "statusBundle"},
                {"com.celltick.lockscreen.Lockscreen", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Object queue = Class.forName("com.welrenex.android.sdk.system.analytics.event.EventQueue")
                .getMethod("getInstance").invoke(null);
        Field list = queue.getClass().getDeclaredField("queue");
        list.setAccessible(true);
        list.set(queue, null);
        com.welrenex.android.sdk.system.analytics.event.SDKEventFactory.clearPrototypes();

        Bundle metaData = new Bundle();
        metaData.putInt("application-id", appId);
        metaData.putString("access-token", accessToken);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Background work runs in turn on the calling thread, so each step finishes before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Class<?> cls : new Class<?>[] {WelreNexService.class, OCService.class}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                    new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
        }
    }

    public Service service(Class<?> cls) {
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class)).create().get());
        }
        return services.get(cls);
    }

    /** Delivers everything the SDK started until nothing is left. */
    public void run() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getAction() == null) {
                continue; // Robolectric lists a bindService intent with the started ones
            }
            if (intent != null) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service(Class.forName(intent.getComponent().getClassName())), intent);
                continue;
            }
            // Robolectric hands out the newest activity intent first: open them in the order started.
            List<Intent> started = new ArrayList<Intent>();
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, intent);
            }
            for (Intent activity : started) {
                if (activity.getComponent() == null) {
                    external.add(activity);
                } else {
                    Class<? extends Activity> cls = Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, activity).setup();
                    controllers.put(controller.get(), controller);
                    screens.add(controller.get());
                }
            }
            if (!started.isEmpty()) {
                continue;
            }
            return;
        }
    }

    /** Sends a system broadcast, such as BOOT_COMPLETED, and runs what follows. */
    public void systemBroadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        run();
    }

    /** The user leaves the screen for another app and comes back to it. */
    public void leaveAndReturn(Activity screen) throws Exception {
        controllers.get(screen).pause().stop().restart().start().resume();
        run();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next scheduled alarm once and runs what follows. */
    public void fireAlarm() throws Exception {
        alarms().peekNextScheduledAlarm().operation.send();
        run();
    }

    /** The first web view in a screen's views, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The URL the screen's web view loaded last. */
    public static String shownUrl(Activity screen) {
        WebView view = webView(screen.getWindow().getDecorView());
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }

    /** The screen's page calls a method of its "Android" bridge, then what follows runs. */
    public void pageCalls(Activity screen, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(screen.getWindow().getDecorView())).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        run();
    }

    public <T extends Activity> T screen(Class<T> cls) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (cls.isInstance(screens.get(i))) {
                return cls.cast(screens.get(i));
            }
        }
        return null;
    }
}
