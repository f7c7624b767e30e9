/*
 * Sets up the optional Lockscreen library when its class is present and no locker is already
 * installed. It enables the screen, fetches the lock screen settings from the URL that ApiUrls
 * builds, sets each listed shortcut, and then downloads and applies the background image. An
 * IOException or JSONException in the settings step is caught, so the background step still runs.
 * A missing library makes setupLockScreen return without changing anything.
 */
package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.celltick.lockscreen.Lockscreen;
import com.celltick.lockscreen.Lockscreen.SettableCategory;
import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will provide methods to setup the android lockscreen.
 * 
 * 
 */
public final class LockScreenUtils {
	/** Tag for logging. */
	private static String TAG = LockScreenUtils.class
		.getSimpleName();

	/**
	 * This method load the url and load
	 * Bitmap image.
	 * 
	 * @return Bitmap
	 */
	private static Bitmap loadBackgroundBitmap(Context context) {
		// Returns null when the reply is not HTTP 200, when any exception is thrown, or when
		// BitmapFactory cannot decode the stream.
		Bitmap bitmap = null;
		String url = ApiUrls.getInstance(context)
				.getLockScreenBackgroundUrl();
		HttpURLConnection connection = null;
		try {
			URL newUrl = new URL(url);
			connection = (HttpURLConnection) newUrl
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}
		} catch (Exception e) {
		} finally {
			// releases the connection and its stream on every path
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * This method fetch the setting response of the lockscreen
	 * like shortcuts,imageUrl
	 * add download the image and set the shortcut to android lockscreen and 
	 * set the lockscreen.
	 * 
	 * @param context : Context
	 */
	public static final void setupLockScreen(Context context) {
		try {
			// A ClassNotFoundException here, meaning the library is absent, is caught at the end
			// and ends the method quietly.
			Class.forName("com.celltick.lockscreen.Lockscreen");
			final Lockscreen screen = Lockscreen.getInstance();
			// An already installed locker is left as it is: no enabling, no shortcuts and no
			// background.
			if (!screen.isLockerAlreadyInstalled()) {
				if (!screen.isEnabled()) {
					screen.setEnabled(true);
				}

				try {
					ApiClient client = new ApiClient(context);
					String url = ApiUrls.getInstance(context)
							.getLockScreenSettingsUrl();
					ApiResponse response = client.get(url);
					// Stays null when the reply is not 200 or has no lockScreenShortcuts, and then
					// no shortcut is set.
					ArrayList<HashMap<String, String>> shortcuts = null;
					if (response.getStatusCode() == 200) {
						JSONObject object = response.getBody();
						if (object.has("lockScreenShortcuts")) {
							JSONArray array = object
									.getJSONArray("lockScreenShortcuts");
							shortcuts = new ArrayList<HashMap<String, String>>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = (JSONObject) array
										.get(i);
								// Keys missing from an entry are left out of its map, so the
								// lookups below return null for them.
								HashMap<String, String> metaData = new HashMap<String, String>();
								if (jsonObject.has("appName")) {
									metaData.put("appName", jsonObject
											.getString("appName"));
								}
								if (jsonObject.has("packageName")) {
									metaData.put("packageName", jsonObject
											.getString("packageName"));
								}
								if (jsonObject.has("imageUrl")) {
									metaData.put("imageUrl", jsonObject
											.getString("imageUrl"));
								}
								if (jsonObject.has("category")) {
									metaData.put("category", jsonObject
											.getString("category"));
								}
								shortcuts.add(metaData);
							}
						}
					}

					if (shortcuts != null) {
						for (int i = 0; i < shortcuts.size(); i++) {
							HashMap<String, String> item = shortcuts.get(i);
							String appName = item.get("appName");
							String packageName = item
									.get("packageName");
							String imageUrl = item.get("imageUrl");
							String category = item.get("category");
							try {
								// SettableCategory.valueOf needs the exact name of an enum
								// constant, so the category string from the server must match it
								// in case and spelling.
								screen.setShortcut(appName, packageName,
										imageUrl, SettableCategory
												.valueOf(category));
							} catch (IllegalArgumentException | NullPointerException e) {
								// a missing or unknown category skips this shortcut alone
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The background is fetched after the settings request and does not depend on it,
				// so it is still applied when that request failed.
				Bitmap bitmap = loadBackgroundBitmap(context);
				if (bitmap != null) {
					screen.setBackground(bitmap);
				}
			}
		} catch (ClassNotFoundException cnfe) {
			// These are Expected situations, just ignore them.
			return;
		}
	}
}
