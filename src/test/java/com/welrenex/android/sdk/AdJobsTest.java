/*
 * Drives the interstitial and app wall calls through the host and test server from HostTestBase,
 * then checks what reached the screen, the result receivers, the stored countdown and the server's
 * request log. Every test begins authorized with an empty results list, and host.run() follows
 * each SDK call so queued work has finished before any assertion. The helpers share the pattern of
 * showing an ad, finding its WebView, and reading the countdown or the last result, while one
 * listener records prefetch callbacks into a list the prefetch tests count.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.welrenex.android.sdk.interstitials.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 5 to 8: the interstitial, the app wall, its prefetch and its fragment. */
public class AdJobsTest extends HostTestBase {

    /**
     * Each prefetch callback is appended as "success N" or "failure N" in call order, so tests can
     * check both how many callbacks arrived and the ad type they carried; JUnit builds a fresh
     * instance per test, so the list starts empty each time.
     */
    private final List<String> prefetches = new ArrayList<String>();
    private final AdPrefetchListener listener = new AdPrefetchListener() {
        public void onAdPrefetchSuccess(int adType) {
            prefetches.add("success " + adType);
        }

        public void onAdPrefetchFailure(int adType) {
            prefetches.add("failure " + adType);
        }
    };

    /**
     * Runs before each test; clearing results afterwards keeps whatever authorization left there
     * out of lastResult() and results.isEmpty().
     */
    @Before
    public void authorizeFirst() throws Exception {
        authorize(1, 3);
        results.clear();
    }

    /**
     * Uses section "home" and nextIntent(), whose opening nextScreenOpened() checks later; returns
     * the InterstitialAd screen if one opened, which the no-network test expects to be null.
     */
    private InterstitialAd showInterstitial(boolean frequencyFlag) throws Exception {
        sdk.showInterstitialAd(nextIntent(), "home", frequencyFlag);
        host.run();
        return host.screen(InterstitialAd.class);
    }

    private static WebView view(Activity ad) {
        return Host.webView(ad.getWindow().getDecorView());
    }

    /**
     * Reads the stored countdown from the SDK preferences, giving 0 when it was never written.
     */
    private int countdown() {
        return host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0).getInt("Ancho_FullScreen_Countdown", 0);
    }

    private void assertResult(String status, String reason) {
        assertEquals(status, lastResult().getString("status"));
        assertEquals(reason, lastResult().getString("reason"));
    }

    /**
     * With the frequency flag set, the shown ad leaves the countdown at 2; Back then finishes the
     * ad, reports "User Control Exit" and opens the next screen.
     */
    @Test
    public void interstitialShowsSizedAdAndBackEndsItAndSendsNextIntent() throws Exception {
        InterstitialAd ad = showInterstitial(true);

        assertTrue(Host.shownUrl(ad).startsWith(server.url() + "/interstitial?appId=77&token=key&"));
        assertTrue(Host.shownUrl(ad).endsWith("&width=320&height=470&section=home"));
        assertEquals(2, countdown());
        ad.onBackPressed();
        host.run();

        assertTrue(ad.isFinishing());
        assertResult("ad_finished", "User Control Exit");
        assertEquals("Interstitial Ad", lastResult().getString("adtype"));
        assertTrue(nextScreenOpened());
    }

    @Test
    public void interstitialStartedWithoutExtrasShowsTheAd() throws Exception {
        InterstitialAd ad = Robolectric.buildActivity(InterstitialAd.class, new Intent(host.app, InterstitialAd.class)).setup().get();

        assertTrue(Host.shownUrl(ad).contains("/interstitial?"));
    }

    /**
     * The server is stopped, so the frequency fetch fails, yet the ad is still shown with no
     * result and no next screen until Back; the two screens at the end are the ad and the one next
     * screen, so the next intent went out once.
     */
    @Test
    public void failedFrequencyFetchLeavesTheShownAdToEndAndSendTheNextIntentOnce() throws Exception {
        server.stop();
        InterstitialAd ad = showInterstitial(true);

        assertTrue(results.isEmpty());
        assertFalse(nextScreenOpened());
        ad.onBackPressed();
        host.run();
        assertResult("ad_finished", "User Control Exit");
        assertEquals(2, host.screens.size());
        assertTrue(nextScreenOpened());
    }

    @Test
    public void noNetworkEndsWithReasonAndNextIntent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertNull(showInterstitial(true));
        assertResult("ad_not_shown", "Error: Network unavailable");
        assertTrue(nextScreenOpened());
    }

    /**
     * Trace: the first call shows the ad and stores 2; the loop's calls report "Not Due" and count
     * down to 1 and then 0, each opening the next screen; with frequency cleared the fourth call
     * shows the ad, giving 4 screens (ad, next, next, ad). Only the first and last calls fetched
     * /frequency, so there are 2 such requests.
     */
    @Test
    public void countdownFromFrequencyDecidesWhenTheAdIsDue() throws Exception {
        showInterstitial(true);
        assertEquals(1, host.screens.size());
        for (int left = 1; left >= 0; left--) {
            results.clear();
            showInterstitial(true);
            assertResult("ad_not_shown", "Not Due");
            assertEquals(left, countdown());
            assertTrue(nextScreenOpened());
        }
        server.frequency = null;
        showInterstitial(true);
        assertEquals(4, host.screens.size());
        assertEquals(0, countdown());
        assertEquals(2, server.requests("/frequency").size());
    }

    /**
     * A false flag skips the frequency fetch entirely, so the countdown preset to 5 stays 5.
     */
    @Test
    public void frequencyFlagFalseOpensAtOnce() throws Exception {
        host.app.getSharedPreferences(WelrenexSDK.PREFS_NAME, 0).edit().putInt("Ancho_FullScreen_Countdown", 5).commit();
        InterstitialAd ad = showInterstitial(false);

        assertTrue(Host.shownUrl(ad).contains("/interstitial?"));
        assertEquals(0, server.requests("/frequency").size());
        assertEquals(5, countdown());
    }

    /**
     * Two endings: the page calling onDecline finishes with "User Declined ad"; a load error (code
     * -2) finishes the ad with no result at all, but both open the next screen.
     */
    @Test
    public void pageDeclineAndLoadErrorEndTheAd() throws Exception {
        InterstitialAd ad = showInterstitial(true);
        host.pageCalls(ad, "onDecline");
        assertTrue(ad.isFinishing());
        assertResult("ad_finished", "User Declined ad");
        assertTrue(nextScreenOpened());

        results.clear();
        ad = showInterstitial(false);
        shadowOf(view(ad)).getWebViewClient().onReceivedError(view(ad), -2, "unreachable", "http://x");
        host.run();
        assertTrue(ad.isFinishing());
        assertTrue(results.isEmpty());
        assertTrue(nextScreenOpened());
    }

    /**
     * With activity checking on and nothing resolving the market link, the ad ends with the
     * "Google Play" reason; once a ResolveInfo answers that intent, the link goes out as an
     * external intent and the ad stays open until the user leaves and returns, then finishes with
     * no result.
     */
    @Test
    public void marketLinkWithoutStoreFailsAndWithStoreClosesOnReturn() throws Exception {
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(host.app, Activity.class));
        shadowOf(host.app).checkActivities(true);
        InterstitialAd ad = showInterstitial(false);
        shadowOf(view(ad)).getWebViewClient().shouldOverrideUrlLoading(view(ad), "market://details?id=x");
        host.run();
        assertTrue(ad.isFinishing());
        assertResult("ad_not_shown", "Ad displayed, but user did not have Google Play installed");
        assertTrue(nextScreenOpened());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), store);
        results.clear();
        ad = showInterstitial(false);
        shadowOf(view(ad)).getWebViewClient().shouldOverrideUrlLoading(view(ad), "market://details?id=x");
        host.run();
        assertFalse(ad.isFinishing());
        assertEquals("market://details?id=x", host.external.get(0).getDataString());
        host.leaveAndReturn(ad);
        assertTrue(ad.isFinishing());
        assertTrue(results.isEmpty());
    }

    /**
     * The DISPLAY step is logged once, and a link followed inside the wall returns true and is
     * loaded into the same WebView rather than leaving the wall.
     */
    @Test
    public void appWallShowsTheAppWallAndBackReachesTheReceivers() throws Exception {
        sdk.showAppWallAd("home");
        host.run();
        AppWallAd wall = host.screen(AppWallAd.class);

        assertEquals(server.url() + "/appwall/page", Host.shownUrl(wall));
        assertEquals(1, logged("AppWallDisplayStep", "funnelStep=DISPLAY"));
        WebView page = view(wall);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "/offer/1"));
        assertEquals(server.url() + "/offer/1", shadowOf(page).getLastLoadedUrl());
        wall.onBackPressed();
        host.run();
        assertTrue(wall.isFinishing());
        assertResult("ad_finished", "User Exit");
        assertEquals("App Wall", lastResult().getString("adtype"));
    }

    /**
     * The prefetch runs under a German default locale and must still succeed; a second prefetch
     * while the first is valid calls back at once without host.run(), and showing the wall
     * afterwards reuses it, so /appwall is requested only once.
     */
    @Test
    public void prefetchSucceedsOnceAndAValidPrefetchAnswersAtOnceAndServesTheAppWall() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // the expiry's names stay English
        try {
            sdk.prefetchAppWall(listener, "home");
            host.run();
        } finally {
            java.util.Locale.setDefault(locale);
        }
        assertEquals(1, prefetches.size());
        assertEquals("success 1", prefetches.get(0));
        assertTrue(sdk.isAppWallPrefetched());

        sdk.prefetchAppWall(listener, "home");
        assertEquals("success 1", prefetches.get(1));
        sdk.showAppWallAd("home");
        host.run();
        assertEquals(1, server.requests("/appwall").size());
        assertEquals(server.url() + "/appwall/page", Host.shownUrl(host.screen(AppWallAd.class)));

        sdk.clearAppWallPrefetched();
        assertFalse(sdk.isAppWallPrefetched());
    }

    /**
     * Cases: status 2 with a valid expiry, status 1 with none, and status 1 with an unparseable
     * one; two prefetches queued before host.run() must each get exactly one failure, and the
     * message names the failing case.
     */
    @Test
    public void prefetchFailsEveryWaitingListenerOnce() throws Exception {
        Object[][] cases = {{2, server.appWallExpires}, {1, null}, {1, "not a date"}};
        for (Object[] c : cases) {
            prefetches.clear();
            server.appWallStatus = (Integer) c[0];
            server.appWallExpires = (String) c[1];
            sdk.prefetchAppWall(listener, "home");
            sdk.prefetchAppWall(listener, "home");
            host.run();
            assertEquals(c[0] + " " + c[1], 2, prefetches.size());
            assertEquals("failure 1", prefetches.get(0));
            assertEquals("failure 1", prefetches.get(1));
            assertFalse(sdk.isAppWallPrefetched());
        }
    }

    /**
     * Adds the fragment to a fresh FragmentActivity and executes the transaction at once so its
     * views exist, then runs host work; the cast fails if getAppWallFragment returns any other
     * type.
     */
    private OfferFragment showFragment(android.support.v4.app.Fragment fragment) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        host.run();
        return (OfferFragment) fragment;
    }

    /**
     * The first fragment consumes the prefetch, so it no longer counts as prefetched, and the
     * second fragment has to request /appwall again, raising the count to 2.
     */
    @Test
    public void appWallFragmentShowsTheAppWallUsingAPrefetchOnce() throws Exception {
        sdk.prefetchAppWall(listener, "home");
        host.run();
        OfferFragment first = showFragment(sdk.getAppWallFragment("home"));
        assertEquals(server.url() + "/appwall/page", shadowOf(first.getWebView()).getLastLoadedUrl());
        assertEquals(1, server.requests("/appwall").size());
        assertFalse(sdk.isAppWallPrefetched());

        OfferFragment second = showFragment(sdk.getAppWallFragment("home"));
        assertEquals(server.url() + "/appwall/page", shadowOf(second.getWebView()).getLastLoadedUrl());
        assertEquals(2, server.requests("/appwall").size());
    }

    /**
     * Status 2 and status 3 each show their own text in unavailableView, and no page is loaded
     * into the WebView.
     */
    @Test
    public void appWallFragmentTellsWhenNotAvailableOrDisabled() throws Exception {
        Object[][] cases = {{2, "This feature\nis currently\nnot available"}, {3, "This feature has\nbeen disabled"}};
        for (Object[] c : cases) {
            server.appWallStatus = (Integer) c[0];
            OfferFragment fragment = showFragment(sdk.getAppWallFragment("home"));
            assertEquals(View.VISIBLE, fragment.unavailableView.getVisibility());
            assertEquals(c[1], fragment.unavailableView.getText().toString());
            assertNull(shadowOf(fragment.getWebView()).getLastLoadedUrl());
        }
    }

}
