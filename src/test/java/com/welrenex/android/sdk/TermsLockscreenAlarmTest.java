/*
 * Covers what follows eligibility status 4 and status 1 with a lockscreen ad type: the terms
 * screen and its bridge, registration, the lockscreen setup, link handling in the terms page, the
 * boot broadcast and the alarm that pulls offers. Most tests get the terms screen from
 * termsScreen(), then call the page's "Android" bridge through host.pageCalls(), which runs the
 * host until idle before the assertions. Ad type 3 appears as homepage and type 9 as lockscreen in
 * the URLs the tests expect. Alarm tests read and fire the ShadowAlarmManager through Host, and
 * may start a new Host so the alarm alone drives a later process.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.celltick.lockscreen.Lockscreen;
import com.welrenex.android.sdk.devicereg.termsandconditions.TermsAndConditionsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 4, 11, 13 and 14: the terms screen, the lockscreen, boot and the alarm. */
public class TermsLockscreenAlarmTest extends HostTestBase {

    /**
     * A fresh process authorized with status 4; returns the newest terms screen, or null if none
     * opened.
     */
    private TermsAndConditionsActivity termsScreen(int... adTypes) throws Exception {
        newProcess();
        authorize(4, adTypes);
        return host.screen(TermsAndConditionsActivity.class);
    }

    /**
     * The first WebView under the screen's decor view, or null.
     */
    private WebView view(TermsAndConditionsActivity screen) {
        return Host.webView(screen.getWindow().getDecorView());
    }

    @Test
    public void termsScreenLoadsTermsAndAcceptRegistersAndReportsAccepted() throws Exception {
        // One shortcut with category APPS, expected on the lockscreen after the accept.
        server.shortcuts.add("{\"appName\":\"Mail\",\"packageName\":\"com.example.mail\",\"imageUrl\":\"http://i/m.png\",\"category\":\"APPS\"}");
        // Types 3 and 9 give adType=homepage and adType2=lockscreen in the URL below.
        TermsAndConditionsActivity screen = termsScreen(3, 9);

        assertEquals(server.url() + "/terms?version=1.0&terms=v2&appId=77&adType=homepage&adType2=lockscreen",
                Host.shownUrl(screen));
        assertEquals(2, logged("UserActivationStep", "funnelStep=EULA_REVIEW"));
        // Calls acceptTermsAndConditions with no arguments, then runs the host.
        host.pageCalls(screen, "acceptTermsAndConditions");

        assertTrue(screen.isFinishing());
        // deviceId 42 comes from the eligibility answer; status=1 marks the accept.
        assertEquals(1, server.requests("/registration?appId=77&deviceId=42&token=key&version=1.0&status=1&adType=homepage&adType2=lockscreen").size());
        assertEquals("Accepted", lastResult().getString("status"));
        assertEquals(1, lastResult().getInt("statusCode"));
        assertEquals(1, host.alarms().getScheduledAlarms().size());
        Lockscreen lockscreen = Lockscreen.getInstance();
        assertTrue(lockscreen.isEnabled());
        // Index 1 of a shortcut entry holds the package name (index 3 holds the category, as
        // below).
        assertEquals("com.example.mail", lockscreen.getShortcuts().get(0)[1]);
        assertNotNull(lockscreen.getBackground());
    }

    @Test
    public void acceptedTypesChooseRegistrationAndLockscreen() throws Exception {
        // Each row: accepted ad types, expected tail of the registration URL, and whether the
        // lockscreen ends up enabled; a single type leaves adType2 null, and only type 9 enables
        // the lockscreen.
        Object[][] cases = {{new int[] {3}, "adType=homepage&adType2=null", false},
                {new int[] {9}, "adType=lockscreen&adType2=null", true}};
        for (Object[] c : cases) {
            // termsScreen starts a new process per case, which also nulls Lockscreen's instance,
            // so each case's lockscreen state is its own.
            TermsAndConditionsActivity screen = termsScreen((int[]) c[0]);
            host.pageCalls(screen, "acceptTermsAndConditions");
            List<String> registrations = server.requests("/registration");
            // The server keeps every request, so the last registration is this case's.
            assertTrue(registrations.get(registrations.size() - 1).endsWith((String) c[1]));
            assertEquals(c[2], Lockscreen.getInstance().isEnabled());
        }
    }

    @Test
    public void activeWithLockscreenTypeSetsUpTheLockscreen() throws Exception {
        // Three shortcuts: one with no category, one with ODD and one with NEWS; only the NEWS one
        // is expected to remain.
        server.shortcuts.add("{\"appName\":\"Old\",\"packageName\":\"com.example.old\",\"imageUrl\":\"http://i/o.png\"}");
        server.shortcuts.add("{\"appName\":\"Odd\",\"packageName\":\"com.example.odd\",\"imageUrl\":\"http://i/d.png\",\"category\":\"ODD\"}");
        server.shortcuts.add("{\"appName\":\"News\",\"packageName\":\"com.example.news\",\"imageUrl\":\"http://i/n.png\",\"category\":\"NEWS\"}");
        // Active with type 9 sets up the lockscreen without a terms screen.
        authorize(1, 3, 9);

        assertTrue(Lockscreen.getInstance().isEnabled());
        assertEquals(1, Lockscreen.getInstance().getShortcuts().size());
        assertEquals("NEWS", Lockscreen.getInstance().getShortcuts().get(0)[3]);
        assertNotNull(Lockscreen.getInstance().getBackground());
        assertEquals(1, host.alarms().getScheduledAlarms().size());
    }

    @Test
    public void refusedRegistrationGivesMinusOneAndNoAlarm() throws Exception {
        // The result below still says "Accepted", but with code -1 and no alarm.
        server.refuseRegistration = true;
        TermsAndConditionsActivity screen = termsScreen(3);
        host.pageCalls(screen, "acceptTermsAndConditions");

        assertEquals("Accepted", lastResult().getString("status"));
        assertEquals(-1, lastResult().getInt("statusCode"));
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void declineRegistersFiveAndReportsDeclined() throws Exception {
        TermsAndConditionsActivity screen = termsScreen(3);
        host.pageCalls(screen, "declineTermsAndConditions");

        assertTrue(screen.isFinishing());
        // The trailing "&" keeps status=5 from matching a longer value such as status=50.
        assertEquals(1, server.requests("/registration?appId=77&deviceId=42&token=key&version=1.0&status=5&").size());
        assertEquals("Declined", lastResult().getString("status"));
        assertEquals(5, lastResult().getInt("statusCode"));
        assertFalse(sdk.isLockscreenEnabled());
    }

    @Test
    public void termsLinksOpenMailSameOriginInPlaceAndOthersOutside() throws Exception {
        TermsAndConditionsActivity screen = termsScreen(3);
        WebView view = view(screen);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();

        // A mailto link is taken over; its mail intent later shows up wrapped in EXTRA_INTENT.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com?subject=Terms"));
        // A link on the server's own origin loads in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(view, server.url() + "/privacy"));
        assertEquals(server.url() + "/privacy", shadowOf(view).getLastLoadedUrl());
        // A link to another host is started as an outside intent with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://elsewhere.example/page"));
        // Moves the started intents without a component into host.external, in start order: mail
        // first, then the link.
        host.run();

        assertEquals(2, host.external.size());
        Intent mail = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("http://elsewhere.example/page", host.external.get(1).getDataString());
    }

    @Test
    public void lockscreenIsEnabledOnlyOnceTermsAreAccepted() throws Exception {
        // Should the SDK ask the server here, the answer is 4, which is not an accept, so the
        // lockscreen must stay off.
        server.eligibilityStatus = 4;
        sdk.setLockscreenEnabled(true);
        assertFalse(sdk.isLockscreenEnabled());

        TermsAndConditionsActivity screen = termsScreen(3);
        host.pageCalls(screen, "acceptTermsAndConditions");
        sdk.setLockscreenEnabled(true);

        assertTrue(sdk.isLockscreenEnabled());

        // A later process with no answer stored asks the server, and waits for its Active answer.
        host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0).edit().remove("acceptedTermsAndConditions").commit();
        newProcess();
        server.eligibilityStatus = 1;
        sdk.setLockscreenEnabled(true);
        // No host.run() in between: the assertion expects the answer in place when
        // setLockscreenEnabled returns.
        assertTrue(sdk.isLockscreenEnabled());
    }

    /**
     * The "boot" extra of the next alarm's intent; false when it is absent.
     */
    private boolean bootAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = host.alarms().peekNextScheduledAlarm();
        return shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("boot", false);
    }

    @Test
    public void bootSetsTheAlarmAgainThroughTheReceiver() throws Exception {
        // Robolectric hands the broadcast to the manifest's receivers; the run then completes what
        // they start.
        host.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, host.alarms().getScheduledAlarms().size());
        // One hour, the same as getCheckFrequency().
        assertEquals(3600000L, host.alarms().peekNextScheduledAlarm().interval);
        assertTrue(bootAlarm());
    }

    @Test
    public void alarmPullsOffersAndShowsEachHomepagePlacement() throws Exception {
        // Three placements: "Homepage", "Banner" and lowercase "homepage"; both homepage spellings
        // are expected on screen, the banner not.
        server.placements.add("{\"id\":5,\"type\":\"Homepage\",\"typeId\":3,\"destinationUrl\":\"http://ads.example/5\",\"advertiserId\":8,\"advertiserName\":\"Acme\",\"campaignId\":9,\"campaignName\":\"Spring\"}");
        server.placements.add("{\"id\":6,\"type\":\"Banner\",\"destinationUrl\":\"http://ads.example/6\"}");
        server.placements.add("{\"id\":7,\"type\":\"homepage\",\"destinationUrl\":\"http://ads.example/7\"}");
        authorize(1, 3);
        // The new Host nulls the singletons, but the preferences stay, so the offers request still
        // carries deviceId 42.
        host = new Host(77, "key"); // a later process, that the alarm alone starts
        host.fireAlarm();

        assertEquals(1, server.requests("/offers?deviceId=42&token=key&").size());
        assertEquals(1, logged("AdDeliveryStep", "funnelStep=PULL"));
        // RECEIVE is logged three times, each with adCount=3.
        assertEquals(3, logged("AdDeliveryStep", "funnelStep=RECEIVE", "adCount=3"));
        // Only the new Host's screens count: placements 5 then 7, in that order.
        assertEquals(2, host.screens.size());
        assertEquals("http://ads.example/5", Host.shownUrl(host.screens.get(0)));
        assertEquals("http://ads.example/7", Host.shownUrl(host.screens.get(1)));
        assertEquals(1, logged("AdDisplayStep", "funnelStep=DISPLAY", "adId=5", "campaignName=Spring"));
    }

    @Test
    public void alarmAfterBootChecksEligibilityFirst() throws Exception {
        host.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.fireAlarm();

        List<String> requests = server.requests;
        // The first eligibility request comes before the first offers request in the server's
        // request list.
        assertTrue(requests.indexOf(server.requests("/eligibility").get(0)) < requests.indexOf(server.requests("/offers").get(0)));
        // The alarm the first one leaves scheduled has no boot extra.
        assertFalse(bootAlarm());

        newProcess();
        // Status 2 is Ineligible: after boot and alarm no alarm remains, and the offers count
        // stays at the first half's 1.
        server.eligibilityStatus = 2;
        host.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.fireAlarm();
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
        assertEquals(1, server.requests("/offers").size());
    }
}
