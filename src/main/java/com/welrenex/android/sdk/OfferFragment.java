/*
 * Shows one offer page in a WebView over a black frame, with a centred spinner and a rounded "not
 * available" notice stacked above it. onViewCreated builds these views, attaches AdWebViewClient
 * and AdChromeClient, and starts FunnelLoadTask. That task fills currentUrl and calls
 * finishLoading, which either loads the URL or reveals the notice. The client classes read and
 * write progressBar, unavailableView and currentUrl directly, so these fields are state shared
 * between the fragment and its WebView callbacks.
 */
package com.welrenex.android.sdk;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class OfferFragment extends WebViewFragment {
    /**
     * Set after the first load so that DISPLAY is tracked only once for each fragment instance.
     */
    boolean displayed = false;
    String funnelId;
    TextView unavailableView;
    ProgressBar progressBar;
    String currentUrl;

    public OfferFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup containerViewGroup,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, containerViewGroup, savedInstanceState);
        // The container must not be null here. The view returned by super is not used; this frame
        // becomes the root, and the WebView is added to it in onViewCreated.
        containerViewGroup.setBackgroundColor(Color.BLACK);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        frameLayout.setBackgroundColor(Color.BLACK);
        return frameLayout;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        getWebView().setLayoutParams(mainParams);
        // Stays hidden until AdWebViewClient.onPageFinished, so only the spinner shows while a
        // page loads.
        getWebView().setVisibility(View.INVISIBLE);
        getWebView().setBackgroundColor(Color.TRANSPARENT);
        progressBar = new ProgressBar(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        GradientDrawable textBoxBackground = new GradientDrawable();
        textBoxBackground.setColor(Color.rgb(0x09, 0xB2, 0xFF));
        textBoxBackground.setCornerRadius(30F);
        textBoxBackground.setStroke(0, Color.WHITE);
        TextView textView = new TextView(getActivity());
        textView.setText("This feature\nis currently\nnot available");
        textView.setVisibility(View.INVISIBLE);
        textView.setBackgroundDrawable(textBoxBackground);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextColor(Color.WHITE);
        // Fixed box of 350 by 250 pixels, centred over the WebView.
        FrameLayout.LayoutParams unavailablePlaceholderParams = new FrameLayout.LayoutParams(350, 250);
        unavailablePlaceholderParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(unavailablePlaceholderParams);
        // The three views are added next in drawing order: the WebView at the bottom, then the
        // notice, with the spinner on top.
        unavailableView = textView;
        ((ViewGroup) view).addView(getWebView());
        ((ViewGroup) view).addView(unavailableView);
        ((ViewGroup) view).addView(progressBar);
        // The clients are attached only after the views exist, because their callbacks change
        // progressBar, unavailableView and the WebView's visibility.
        getWebView().setWebViewClient(new AdWebViewClient(this));
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().setWebChromeClient(new AdChromeClient(this));
        // Started last, once the views and clients that finishLoading will drive are in place.
        new FunnelLoadTask(this).execute();
    }

    /**
     * Sends eventType as the title and funnelId as the name, adds remark only when it is not null,
     * and logs the result as an app-wall display step.
     */
    final void trackEvent(String eventType, String remark) {
        RequestParams requestParams = new RequestParams();
        requestParams.setTitle(eventType);
        requestParams.setName(this.funnelId);
        if (remark != null) {
            requestParams.putParam("remark", remark);
        }
        WelreNexTracker.logAppWallDisplayStep(requestParams, getActivity());
    }

    /**
     * Called on the UI thread once FunnelLoadTask has the offer URL, or found none.
     */
    final void finishLoading() {
        showOffer(this);
    }

    // Loads the current offer URL, or shows the unavailable notice when there is none.
    static void showOffer(OfferFragment fragment) {
        if (fragment.currentUrl != null) {
            fragment.getWebView().loadUrl(fragment.currentUrl);
            // The first call with a URL sends DISPLAY; later calls skip it because displayed stays
            // true.
            if (!fragment.displayed) {
                fragment.trackEvent("DISPLAY", null);
                fragment.displayed = true;
            }
        } else {
            // The null checks let this branch run even before the views have been created.
            if (fragment.unavailableView != null) {
                fragment.unavailableView.setVisibility(View.VISIBLE);
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
