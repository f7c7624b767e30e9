/*
 * Returns true for each JavaScript console message, marking it handled; the constructor ignores
 * its fragment.
 */
package com.welrenex.android.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class AdChromeClient extends WebChromeClient {    
    AdChromeClient(OfferFragment fragment) {
    }

    public final boolean onConsoleMessage(ConsoleMessage cm) {
        return true;
    }
}
