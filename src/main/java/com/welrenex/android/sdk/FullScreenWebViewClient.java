package com.welrenex.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

final class FullScreenWebViewClient extends WebViewClient {
    private FullScreenAd ad;
    private ProgressBar progressBar;

    FullScreenWebViewClient(final FullScreenAd ad, final ProgressBar progressBar) {
        super();
        this.ad = ad;
        this.progressBar = progressBar;
    }

    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }


    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        ad.checkClick(true);
        if (url != null && url.startsWith("market://")) {
            try {
                ad.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(ad.getApplicationContext(), "An error occurred. Your device must have Google Play " +
                        "Store installed.", Toast.LENGTH_LONG).show();
                AdUtils.logAdStatus(ad.getApplicationContext(), false, "Ad displayed, but user did not have Google " +
                        "Play installed");
                ad.finish();
            }
        } else if (url != null) {
            try {
                ad.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
                // no application can handle this link
            }
        }
        // True even for a null URL, so the WebView does not load an intercepted link itself.
        return true;
    }

    public final void onPageFinished(WebView view, String url) {
        ad.webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ad.currentUrl = url;
    }
}
