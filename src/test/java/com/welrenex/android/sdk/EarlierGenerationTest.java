/*
 * Exercises the older entry points through the same host and test server: each test calls the SDK
 * or starts OCService with an action, runs queued work and checks screens, replies, logged funnel
 * steps and server requests. newProcess() is used where a later process must rely on what an
 * earlier one stored, such as device id 42 or a scheduled alarm. Network loss is simulated by
 * clearing the active NetworkInfo and restoring the saved one afterwards, so queued tracker events
 * can be observed being sent late.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 to 21: the earlier generation's full screen ad, app wall, OCService and terms screen. */
public class EarlierGenerationTest extends HostTestBase {

    /** authorize() binds OCService, so that its replies reach the SDK's receivers. */
    @Before
    public void authorizeFirst() throws Exception {
        // Clearing results here means lastResult() only ever returns replies caused by the test
        // itself.
        authorize(1, 3);
        results.clear();
    }

    /**
     * The Intent copy keeps the extras passed in, then class and action are set on that copy, so
     * tests can pass only the extras they need.
     */
    private void start(String action, Intent extras) throws Exception {
        host.app.startService(new Intent(extras).setClass(host.app, OCService.class).setAction(action));
        host.run();
    }

    private FullScreenAd showFullScreenAd() throws Exception {
        sdk.showFullScreenAd(nextIntent());
        host.run();
        return host.screen(FullScreenAd.class);
    }

    /**
     * A second FullScreenAd started without extras logs its own DISPLAY step with adId -1 and
     * funnelId null, counted separately from the first.
     */
    @Test
    public void fullScreenAdOpensOnTheAdPageAndBackEndsIt() throws Exception {
        FullScreenAd ad = showFullScreenAd();

        assertTrue(Host.shownUrl(ad).startsWith(server.url() + "/interstitial?appId=77&token=key&"));
        assertTrue(Host.shownUrl(ad).contains("&width=320&height=470&"));
        assertEquals(1, logged("AdDisplayStep", "funnelStep=DISPLAY"));
        Robolectric.buildActivity(FullScreenAd.class).setup(); // started without extras
        assertEquals(1, logged("AdDisplayStep", "funnelStep=DISPLAY", "adId=-1", "funnelId=null"));
        ad.onBackPressed();
        host.run();

        assertTrue(ad.isFinishing());
        assertEquals("ad_finished", lastResult().getString("status"));
        assertEquals("User Control Exit", lastResult().getString("reason"));
        assertEquals("Full Screen Ad", lastResult().getString("adtype"));
        assertTrue(nextScreenOpened());
    }

    /**
     * Without network no screen opens, yet the next screen still opens and ad_not_shown is
     * replied; the DEFER step is counted only after the network is restored and another event is
     * logged, which sends what was held back.
     */
    @Test
    public void fullScreenAdFailingSendsNextIntentLogsDeferAndRepliesNotShown() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        assertNull(showFullScreenAd());
        assertTrue(nextScreenOpened());
        assertEquals("ad_not_shown", lastResult().getString("status"));
        assertEquals("Error: Network unavailable", lastResult().getString("reason"));
        shadowOf(cm).setActiveNetworkInfo(online);
        TrackerFactory.get(host.app).getTracker().logEvent(host.app, "Flush", null);
        assertEquals(1, logged("AdDisplayStep", "funnelStep=DEFER"));
    }

    /**
     * Accept and a link the page overrides both log CLICK (2 in total) and keep the ad open until
     * the user leaves and returns; decline finishes at once with a SKIP step.
     */
    @Test
    public void fullScreenAdAcceptFinishesOnReturnAndDeclineEndsIt() throws Exception {
        FullScreenAd ad = showFullScreenAd();
        host.pageCalls(ad, "onAccept");
        assertFalse(ad.isFinishing());
        assertEquals(1, logged("AdDisplayStep", "funnelStep=CLICK"));
        host.leaveAndReturn(ad);
        assertTrue(ad.isFinishing());
        assertTrue(nextScreenOpened());

        ad = showFullScreenAd();
        android.webkit.WebView page = Host.webView(ad.getWindow().getDecorView());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/x"));
        assertEquals(2, logged("AdDisplayStep", "funnelStep=CLICK"));
        host.leaveAndReturn(ad);
        assertTrue(ad.isFinishing());

        results.clear();
        ad = showFullScreenAd();
        host.pageCalls(ad, "onDecline");
        assertTrue(ad.isFinishing());
        assertEquals("User Declined ad", lastResult().getString("reason"));
        assertEquals(1, logged("AdDisplayStep", "funnelStep=SKIP"));
    }

    /**
     * A recreated app wall still holds exactly one child in view id 1; with status 2 no screen is
     * added and a toast says the feature is unavailable.
     */
    @Test
    public void appWallOpensOrTellsItIsNotAvailable() throws Exception {
        sdk.showAppWallAd();
        host.run();
        assertEquals(server.url() + "/appwall/page", Host.shownUrl(host.screen(AppWallAd.class)));
        AppWallAd recreated = Robolectric.buildActivity(AppWallAd.class).setup().recreate().get();
        assertEquals(1, ((android.view.ViewGroup) recreated.findViewById(1)).getChildCount());

        server.appWallStatus = 2;
        sdk.showAppWallAd();
        host.run();
        assertEquals(1, host.screens.size());
        assertEquals("This feature is not available.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fragment receives a 36-character funnelId and loads the wall page once it is attached
     * and host work has run.
     */
    @Test
    public void appWallFragmentIsTheOfferFragment() throws Exception {
        OfferFragment fragment = (OfferFragment) sdk.getAppWallFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        host.run();

        assertEquals(36, fragment.funnelId.length());
        assertEquals(server.url() + "/appwall/page", shadowOf(fragment.getWebView()).getLastLoadedUrl());
    }

    /**
     * The eligibility check replies "Active" with a body containing deviceId 42; registration
     * status 4 then opens the terms screen, whose URL carries the version, terms and app id with
     * null ad types.
     */
    @Test
    public void serviceChecksEligibilityAndRegistrationFourOpensTheRootTermsScreen() throws Exception {
        start("ELIGIBILITY_CHECK", new Intent());
        assertEquals("Active", lastResult().getString("status"));
        assertTrue(lastResult().getString("eligibility_body").contains("\"deviceId\":42"));

        start("REGISTRATION", new Intent().putExtra("status", 4));
        TermsAndConditionsActivity terms = host.screen(TermsAndConditionsActivity.class);
        assertEquals(server.url() + "/terms?version=1.0&terms=v2&appId=77&adType=null&adType2=null", Host.shownUrl(terms));
        assertEquals(1, logged("UserActivationStep", "remark=Eligible"));
    }

    /**
     * Each case is method, arguments, expected status parameter, expected acceptedTypes suffix,
     * reply status and status code: "3,9" is sent URL-encoded as 3%2C9, no argument gives null,
     * and decline sends status 5 with an empty list. In the new process eligibility returns 500,
     * yet registrations still carry deviceId 42.
     */
    @Test
    public void rootTermsPageAcceptWithAndWithoutTypesAndDeclineReachTheService() throws Exception {
        Object[][] cases = {
                {"acceptTermsAndConditions", new Object[] {"3,9"}, "status=1&", "&acceptedTypes=3%2C9", "Accepted", 1},
                {"acceptTermsAndConditions", new Object[0], "status=1&", "&acceptedTypes=null", "Accepted", 1},
                {"declineTermsAndConditions", new Object[0], "status=5&", "&acceptedTypes=", "Declined", 5}};
        // A later process whose eligibility check fails: the registrations carry the id stored before.
        newProcess();
        server.eligibilityHttpStatus = 500;
        authorize(1, 3);
        for (Object[] c : cases) {
            start("REGISTRATION", new Intent().putExtra("status", 4));
            TermsAndConditionsActivity terms = host.screen(TermsAndConditionsActivity.class);
            host.pageCalls(terms, (String) c[0], (Object[]) c[1]);
            assertTrue(terms.isFinishing());
            List<String> registrations = server.requests("/registration");
            String last = registrations.get(registrations.size() - 1);
            assertTrue(last, last.contains("deviceId=42&") && last.contains((String) c[2]) && last.endsWith((String) c[3]));
            assertEquals(c[4], lastResult().getString("status"));
            assertEquals(c[5], lastResult().getInt("statusCode"));
        }
    }

    /**
     * The boot action schedules exactly one alarm once the earlier one is cancelled; when it fires
     * in a later process, a second eligibility check (with lockscreen support) must precede the
     * first offers request, and the next alarm targets OCBroadcastReceiver without a "boot" extra.
     */
    @Test
    public void serviceLogsInstallAndBootAlarmPullsOffersAfterEligibility() throws Exception {
        start("LOG_APP_INSTALL", new Intent());
        assertEquals(2, logged("SDKInstall"));

        com.welrenex.android.sdk.offer.ApiClient.cancelAlarm(host.app); // the one authorize() set
        start(Intent.ACTION_BOOT_COMPLETED, new Intent());
        assertEquals(1, host.alarms().getScheduledAlarms().size());
        newProcess(); // the alarm fires in a later process
        host.fireAlarm();

        List<String> requests = server.requests;
        List<String> checks = server.requests("/eligibility");
        assertEquals(1, server.requests("/offers?deviceId=42&").size());
        assertEquals(2, checks.size());
        assertTrue(checks.get(1).endsWith("&deviceId=42&adTypeSupported=lockscreen"));
        assertTrue(requests.lastIndexOf(checks.get(1)) < requests.indexOf(server.requests("/offers").get(0)));
        Intent alarm = shadowOf(host.alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(OCBroadcastReceiver.class.getName(), alarm.getComponent().getClassName());
        assertFalse(alarm.hasExtra("boot"));
    }

    /**
     * Events logged offline are held and then sent in order once online; "Third" is logged under
     * GMT+05:00, yet its mobileDateTime must parse as UTC within 600000 ms (ten minutes) of now,
     * after the first four characters of the logged request are dropped.
     */
    @Test
    public void trackerQueueSendsOneUrlAfterAnother() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        WelreNexTracker tracker = TrackerFactory.get(host.app).getTracker();
        tracker.logEvent(host.app, "First", null);
        tracker.logEvent(host.app, "Second", null);
        assertEquals(0, logged("First") + logged("Second"));

        shadowOf(cm).setActiveNetworkInfo(online);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"));
        try {
            tracker.logEvent(host.app, "Third", null);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }

        List<String> logs = server.requests("/log?");
        assertTrue(logs.get(logs.size() - 3).contains("anxe=First"));
        assertTrue(logs.get(logs.size() - 2).contains("anxe=Second"));
        assertTrue(logs.get(logs.size() - 1).contains("anxe=Third"));
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String sent = android.net.Uri.parse(logs.get(logs.size() - 1).substring(4)).getQueryParameter("mobileDateTime");
        assertTrue(sent, Math.abs(utc.parse(sent).getTime() - System.currentTimeMillis()) < 600_000L);
    }

}
