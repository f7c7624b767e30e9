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
import android.widget.Toast;

final class AdWebViewClient extends WebViewClient {    
    private OfferFragment fragment;

    AdWebViewClient(OfferFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Cancelling rejects the certificate error, so that page is not loaded.
     */
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.getWebView().setVisibility(View.INVISIBLE);

        if (url != null && url.startsWith("market://")) {
            fragment.trackEvent("CLICK", url);
            try {
                Intent install = new Intent("android.intent.action.VIEW", Uri.parse(url));
                fragment.startActivity(install);
                // With currentUrl cleared, a later showOffer call shows the unavailable notice
                // instead of reopening the store link.
                fragment.currentUrl = null;
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(fragment.getActivity(), "An error occurred. Your device must have Google Play " +
                        "Store installed.", Toast.LENGTH_LONG).show();
                fragment.trackEvent("ABORT", "Google Play not installed");
                AdUtils.logAdError(fragment.getActivity(), true, "Google Play Not Installed");

            }
            return true;
        } else {
            // Loaded here, so the WebView is told not to load it again.
            fragment.getWebView().loadUrl(url);
            return true;
        }
    }

    public final void onPageFinished(WebView view, String url) {
        fragment.unavailableView.setVisibility(View.INVISIBLE);
        fragment.getWebView().setVisibility(View.VISIBLE);
        fragment.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.getWebView().setVisibility(View.INVISIBLE);
        // Records each started URL, including one reached by redirect, so showOffer can load the
        // latest one again.
        fragment.currentUrl = url;
    }
}
