package com.welrenex.android.sdk;

import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

class FullScreenAdJavascriptInterface {
    Context mContext;

    final FullScreenAd ad;

    FullScreenAdJavascriptInterface(FullScreenAd hostAd, Context c) {
        ad = hostAd;
        mContext = c;
    }

    @JavascriptInterface
    public void onAccept() {
        Log.d("FullScreenAdJavaScriptInterface", "Accept URL: " + ad.acceptUrl);
        ad.webView.loadUrl(ad.acceptUrl);
        ad.logStep("CLICK");
    }

    @JavascriptInterface
    public void onDecline() {
        AdSessionManager.reportAdExit(ad.getApplicationContext(), true, "User Declined ad");
        if (ad.nextIntent != null) {
            try {
                ad.nextIntent.send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }
        }
        ad.logStep("SKIP");
        ad.finish();
    }

}
