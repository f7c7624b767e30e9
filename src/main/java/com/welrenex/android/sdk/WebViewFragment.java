/*
 * Fragment whose whole view is a single WebView. The WebView is recreated on each onCreateView
 * after the previous one is destroyed. Pause and resume are forwarded to it, and it is destroyed
 * and released in onDestroy.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewFragment extends Fragment {
    private boolean viewCreated;
    private WebView webView;

    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment can create its view again after onDestroyView, so the old WebView is
        // destroyed before being replaced.
        if (webView != null) {
            webView.destroy();
        }

        webView = new WebView(getActivity());
        viewCreated = true;

        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    final WebView getWebView() {
        // Returns null while no view exists, for example between onDestroyView and the next
        // onCreateView, even though the WebView object is still held.
        return viewCreated ? webView : null;
    }
}
