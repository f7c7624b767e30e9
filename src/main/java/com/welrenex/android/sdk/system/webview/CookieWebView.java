package com.welrenex.android.sdk.system.webview;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.welrenex.android.sdk.system.http.cookie.PersistentCookieStore;

import java.net.HttpCookie;
import java.net.URI;

/**
 * A WebView whose pages get the cookies the SDK's own requests received.
 */
public class CookieWebView extends WebView {

	public CookieWebView(Context context) {
		super(context);
	}

	/**
	 * Copies the stored cookies that apply to url into the WebView cookie jar.
	 */
	public static void syncCookies(Context context, String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		try {
			for (HttpCookie cookie : PersistentCookieStore.getInstance(context).get(URI.create(url))) {
				cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath());
			}
		} catch (IllegalArgumentException e) {
			// not a URL cookies can belong to
		}
	}
}
