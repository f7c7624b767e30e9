/*
 * Returns true for each console message from the full-screen ad's page; the constructor ignores
 * its ad.
 */
package com.welrenex.android.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class FullScreenChromeClient extends WebChromeClient {    
    FullScreenChromeClient(FullScreenAd fullScreenAd) {
    }

    public final boolean onConsoleMessage(ConsoleMessage cm) {
        return true;
    }
}
