package com.welrenex.android.sdk;

import adserver.AdServerStandIn;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app process, with the SDK created and pointed at the ad server stand-in, its results
 * collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected AdServerStandIn server;
    protected Host host;
    protected WelrenexSDK sdk;
    protected final List<Bundle> results = new ArrayList<Bundle>();

    @Before
    public void startHost() throws Exception {
        server = new AdServerStandIn(0);
        newProcess();
        sdk.setBaseUrl(server.url(), 77, "key");
        host.run();
    }

    /** The host app started (again) in a new process; host.run() lets the SDK start. */
    protected void newProcess() throws Exception {
        host = new Host(77, "key");
        sdk = WelrenexSDK.getInstance(host.app);
        sdk.registerForResults(results::add);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** authorize() with the stand-in answering this eligibility status, run to the end. */
    protected void authorize(int status, int... adTypes) throws Exception {
        server.eligibilityStatus = status;
        server.adTypes = adTypes;
        sdk.authorize();
        host.run();
    }

    /** The "status" of each result, in order. */
    protected List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (Bundle b : results) {
            statuses.add(b.getString("status"));
        }
        return statuses;
    }

    protected Bundle lastResult() {
        return results.get(results.size() - 1);
    }

    /** Log pixel requests of this event name that carry all the given fragments. */
    protected int logged(String event, String... fragments) {
        int n = 0;
        for (String request : server.requests("/log?")) {
            boolean all = request.contains("anxe=" + event + "&") || request.endsWith("anxe=" + event);
            for (String fragment : fragments) {
                all &= request.contains(fragment);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    /** Whether the newest screen is the one nextIntent() opens. */
    protected boolean nextScreenOpened() {
        return host.screens.get(host.screens.size() - 1).getClass() == android.app.Activity.class;
    }

    /** A next intent whose sending the host sees as the opening of this (plain) screen. */
    protected PendingIntent nextIntent() {
        return PendingIntent.getActivity(host.app, 0, new Intent(host.app, android.app.Activity.class), 0);
    }
}
