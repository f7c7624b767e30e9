package example;

import adserver.AdServerStandIn;

import android.app.Activity;

import com.welrenex.android.sdk.AdPrefetchListener;
import com.welrenex.android.sdk.Host;
import com.welrenex.android.sdk.WelrenexSDK;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A short host app: it uses the SDK the way an app does, against the ad server stand-in, while
 * Host does Android's part. It prints what the SDK tells it, the screens that open and the
 * requests the server saw, step by step. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private Host host;
    private int screensShown;
    private int requestsShown;
    private AdServerStandIn server;

    @Test
    public void run() throws Exception {
        // The SDK prints the stack traces of the failures it recovers from; the example leaves them out.
        System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        server = new AdServerStandIn(0);
        host = new Host(77, "example-key");
        WelrenexSDK sdk = WelrenexSDK.getInstance(host.app);
        sdk.setBaseUrl(server.url(), 77, "example-key");
        sdk.registerForResults(bundle -> System.out.println("result: " + bundle));
        host.run();

        step("authorize() with the server answering Active");
        sdk.authorize();
        host.run();

        step("logWelrenexEvent(\"Purchase\", {item=sword}, \"shop\")");
        sdk.logWelrenexEvent("Purchase", Collections.singletonMap("item", "sword"), "shop");
        host.run();

        step("showInterstitialAd(\"home\", true), then back");
        sdk.showInterstitialAd("home", true);
        host.run();
        pressBack();

        step("prefetchAppWall(listener, \"home\")");
        sdk.prefetchAppWall(new AdPrefetchListener() {
            public void onAdPrefetchSuccess(int adType) {
                System.out.println("prefetch success, ad type " + adType);
            }

            public void onAdPrefetchFailure(int adType) {
                System.out.println("prefetch failure, ad type " + adType);
            }
        }, "home");
        host.run();

        step("showAppWallAd(\"home\")");
        sdk.showAppWallAd("home");
        host.run();

        step("the app started again, authorize() with the server answering Eligible, then the terms page's accept");
        server.eligibilityStatus = 4;
        server.adTypes = new int[] {3};
        host = new Host(77, "example-key");
        screensShown = 0;
        sdk = WelrenexSDK.getInstance(host.app);
        sdk.registerForResults(bundle -> System.out.println("result: " + bundle));
        sdk.authorize();
        host.run();
        Activity terms = screens();
        host.pageCalls(terms, "acceptTermsAndConditions");

        step("showFullScreenAd(), then back");
        sdk.showFullScreenAd();
        host.run();
        pressBack();

        step("showAppWallAd()");
        sdk.showAppWallAd();
        host.run();

        step("done");
        server.stop();
    }

    private void step(String what) {
        screens();
        // the requests the server saw since the last step; of a log pixel request, its event fields
        for (; requestsShown < server.requests.size(); requestsShown++) {
            String request = server.requests.get(requestsShown);
            if (request.startsWith("GET /log?")) {
                StringBuilder fields = new StringBuilder("GET /log");
                for (String field : request.substring("GET /log?".length()).split("&")) {
                    if (field.matches("(anxe|anxs|partner\\w*|funnelStep|remark)=.*")) {
                        fields.append(' ').append(field);
                    }
                }
                request = fields.toString();
            }
            System.out.println("request: " + request);
        }
        System.out.println();
        System.out.println("== " + what);
    }

    /** Prints the screens opened since the last call; returns the newest. */
    private Activity screens() {
        Activity newest = null;
        for (; screensShown < host.screens.size(); screensShown++) {
            newest = host.screens.get(screensShown);
            System.out.println("screen opened: " + newest.getClass().getName() + " showing " + Host.shownUrl(newest));
        }
        return newest;
    }

    private void pressBack() throws Exception {
        Activity top = screens();
        top.onBackPressed();
        host.run();
    }
}
