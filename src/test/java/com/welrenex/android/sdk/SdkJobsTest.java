/*
 * Drives the SDK through a Host process against the test server and checks what it logs, stores,
 * reports and schedules: install and launch events, the base URL switch, the status sequence of
 * authorize(), each eligibility outcome, partner events, result receivers and offline events. Each
 * test starts after HostTestBase's setup, which has already created the SDK, pointed it at the
 * server and run the host once. A test that needs a later process calls newProcess(), which nulls
 * the SDK's static singletons, and then host.run() or authorize() so the SDK's work completes
 * before the assertions.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStandIn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.celltick.lockscreen.Lockscreen;
import com.welrenex.android.sdk.system.http.cookie.PersistentCookieStore;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Jobs 1, 2, 3, 9, 10, 12, 15 and 16, and the eligibility rules they rest on. */
public class SdkJobsTest extends HostTestBase {

    @Test
    public void getInstanceLogsInstallOnceLaunchEachTimeAndDropsSessionCookies() throws Exception {
        // The setup process alone accounts for these counts: one getInstance with the manifest's
        // app id 77.
        assertEquals(1, logged("SDKInstall"));
        assertEquals(1, logged("SDKLaunch", "hostingApplicationId=77"));
        assertNotNull(Lockscreen.getInstance());
        // The newest entry in server.cookies, so the cookie the client sent on its latest request.
        assertEquals("visitor=v1", server.cookies.get(server.cookies.size() - 1));
        PersistentCookieStore cookies = PersistentCookieStore.getInstance(host.app);
        // A session cookie added by hand; the final assertion expects it to be gone after the
        // later processes.
        cookies.add(URI.create(server.url()), new HttpCookie("session", "2"));

        // setBaseUrl cleared the first-launch flag, so the next process logs the install again.
        WelrenexSDK first = sdk;
        newProcess();
        // A different object, because Host's constructor nulls WelrenexSDK's static instance
        // field.
        assertTrue(sdk != first);
        host.run();
        newProcess();
        host.run();

        // Only the second process follows a setBaseUrl, so the third logs no install: 2 installs,
        // while each of the 3 processes logs a launch.
        assertEquals(2, logged("SDKInstall"));
        assertEquals(3, logged("SDKLaunch"));
        assertEquals(Collections.singletonList("visitor"), names(cookies.get(URI.create(server.url() + "/x"))));
    }

    /**
     * Cookie names in list order; an empty list gives an empty list.
     */
    private static java.util.List<String> names(java.util.List<HttpCookie> cookies) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (HttpCookie c : cookies) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    public void setBaseUrlSendsLaterRequestsToThatServerAndClearsPreferences() throws Exception {
        // A second server, so the test can show that later requests reach it and not the first;
        // the finally stops it even when an assertion fails.
        AdServerStandIn other = new AdServerStandIn(0);
        try {
            // Seeds AnchoCookiePrefs so the assertion below can show that setBaseUrl empties it.
            host.app.getSharedPreferences("AnchoCookiePrefs", 0).edit().putString("a", "b").commit();
            // Right after getInstance in a new process, with values other than the manifest's (77, key).
            newProcess();
            sdk.setBaseUrl(other.url(), 88, "otherKey");
            assertFalse(host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0).contains("firstLaunch"));
            assertTrue(host.app.getSharedPreferences("AnchoCookiePrefs", 0).getAll().isEmpty());

            // Eligibility status 1 with ad type 3; both requests must carry 88 and otherKey, not
            // the manifest's values.
            authorize(1, 3);

            assertEquals(1, other.requests("/eligibility?appId=88&token=otherKey&").size());
            assertEquals(1, other.requests("/metadata?appId=88&token=otherKey").size());
            assertEquals(0, server.requests("/eligibility").size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void authorizeReportsStepsAndEligibilityStoresIdsAndSetsAlarm() throws Exception {
        authorize(1, 3);

        // "Attached." appears twice; the last status names the eligibility answer.
        assertEquals(Arrays.asList("Authorizing...", "Binding.", "Attached.", "Attached.", "Active"), statuses());
        Bundle result = lastResult();
        // The status code is the eligibility status itself, and Active carries no "reason".
        assertEquals(1, result.getInt("statusCode"));
        assertFalse(result.containsKey("reason"));
        assertTrue(result.getString("eligibility_body").contains("\"eligibilityStatus\":1"));
        SharedPreferences prefs = host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0);
        // Each stored value comes from the server's eligibility answer; the defaults 0 and null
        // would fail if the key were missing.
        assertEquals(42, prefs.getInt("deviceId", 0));
        assertEquals(12, prefs.getInt("testId", 0));
        assertEquals(34, prefs.getInt("trackId", 0));
        assertEquals("v2", prefs.getString("termsVersion", null));
        assertEquals("homepage", prefs.getString("isHomePageEnabled", null));
        assertEquals(1, host.alarms().getScheduledAlarms().size());
        // Active logs no activation step, while each status in the next test does.
        assertEquals(0, logged("UserActivationStep"));
    }

    @Test
    public void eligibilityStatusesNameReasonAndRegistration() throws Exception {
        // Each row: eligibility status, expected status name, whether the result has a "reason",
        // and the remark of the logged UserActivationStep; for example 2 gives "Ineligible" with a
        // reason.
        Object[][] cases = {
                {2, "Ineligible", true, "Ineligible"},
                {3, "Unregistered", false, "Unregistered"},
                {5, "Skipped", false, "Skipped"},
                {-1, "Failed", true, "Failed"}};
        for (Object[] c : cases) {
            newProcess();
            // Cleared per case so that lastResult() belongs to this case.
            results.clear();
            // Calls startAlarm before authorize, so the empty alarm list asserted below is the
            // state after each of these statuses.
            com.welrenex.android.sdk.offer.ApiClient.startAlarm(host.app, false);
            authorize((Integer) c[0], 3);
            Bundle result = lastResult();
            assertEquals(c[1], result.getString("status"));
            assertEquals(c[0], result.getInt("statusCode"));
            assertEquals(c[2], result.containsKey("reason"));
            assertTrue(host.alarms().getScheduledAlarms().isEmpty());
            assertTrue(c[3] + " step", logged("UserActivationStep", "remark=" + c[3]) > 0);
        }
        // None of these statuses opens the terms screen.
        assertNull(host.screen(com.welrenex.android.sdk.devicereg.termsandconditions.TermsAndConditionsActivity.class));
    }

    @Test
    public void eligibilityOtherThan200ReportsNoResultAndLogsError() throws Exception {
        // The body still says status 1; only the HTTP status differs.
        server.eligibilityHttpStatus = 500;
        authorize(1, 3);

        // The same steps as for Active, but no final status result and nothing stored.
        assertEquals(Arrays.asList("Authorizing...", "Binding.", "Attached.", "Attached."), statuses());
        assertEquals(1, logged("Error", "errorCode=APIException"));
        assertFalse(host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0).contains("deviceId"));
    }

    @Test
    public void eligibleStatusSendsTestAndTrackIdsWithLaterEvents() throws Exception {
        authorize(4, 3);
        sdk.logWelrenexEvent("Open", Collections.singletonMap("k", "v"), null);
        host.run();

        // The anxg value is URL-encoded JSON pairing 12 with 34, the testId and trackId the
        // eligibility answer stores.
        assertEquals(1, logged("PartnerEvent", "anxg=%7B%22WelrenexSDK%22+%3A+%7B+%2212%22%3A%2234%22+%7D+%7D"));
    }

    @Test
    public void logWelrenexEventSendsPartnerEvent() throws Exception {
        sdk.logWelrenexEvent("Purchase", Collections.singletonMap("item", "sword"), "shop");
        host.run();

        assertEquals(1, logged("PartnerEvent", "partnerEventName=Purchase", "anxs=shop",
                "partnerData=%7B%22item%22%3A%22sword%22%7D", "deviceOrientation=PORTRAIT"));
        // Switches Robolectric's configuration to landscape; filtering by event name keeps the
        // first, portrait event out of the count.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        sdk.logWelrenexEvent("Turned", Collections.singletonMap("item", "sword"), "shop");
        host.run();
        assertEquals(1, logged("PartnerEvent", "partnerEventName=Turned", "deviceOrientation=LANDSCAPE"));
    }

    @Test
    public void unregisteredReceiverGetsNothing() throws Exception {
        java.util.List<Bundle> other = new java.util.ArrayList<Bundle>();
        // The same object goes to both calls, so unregisterForResults gets the receiver that was
        // registered.
        AdResultReceiver receiver = other::add;
        sdk.registerForResults(receiver);
        sdk.unregisterForResults(receiver);
        authorize(1, 3);

        assertTrue(other.isEmpty());
        // The list from the setup still gets all five results of authorize(1, 3).
        assertEquals(5, results.size());
    }

    @Test
    public void checkFrequencyComesFromSettings() {
        // 3600000 ms is one hour, the same interval the boot alarm uses.
        assertEquals(Long.valueOf(3600000L), WelrenexSDK.getCheckFrequency());
    }

    @Test
    public void appMetadataFetchedOnceAndCategoryUsedInEvents() throws Exception {
        authorize(1, 3);
        sdk.logWelrenexEvent("Open", Collections.singletonMap("k", "v"), null);
        host.run();

        // One metadata request although both authorize and the event follow; its "Games" category
        // then appears in the event.
        assertEquals(1, server.requests("/metadata").size());
        assertEquals(1, logged("PartnerEvent", "storeCategory=Games"));
    }

    @Test
    public void eventsWaitWhileOfflineAndGoOutWhenNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the device look offline, so the event is held back.
        shadowOf(cm).setActiveNetworkInfo(null);
        sdk.logWelrenexEvent("Offline", Collections.singletonMap("k", "v"), null);
        host.run();
        assertEquals(0, logged("PartnerEvent"));

        // Restores the saved network info; the next run sends both the held and the new event,
        // each once.
        shadowOf(cm).setActiveNetworkInfo(online);
        sdk.logWelrenexEvent("Online", Collections.singletonMap("k", "v"), null);
        host.run();

        assertEquals(1, logged("PartnerEvent", "partnerEventName=Offline"));
        assertEquals(1, logged("PartnerEvent", "partnerEventName=Online"));
    }
}
