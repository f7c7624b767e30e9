/*
 * Throttles interstitials with a countdown stored in SharedPreferences and forwards ad status
 * reports to WelreNexService. startIfDue shows the ad when the countdown is at or below zero, then
 * resets it from a server-supplied frequency. Otherwise it decrements the countdown and fires
 * nextIntent itself. For example, a frequency of 3 stores 2, so the next two calls store 1 and
 * then 0 and are skipped, and the third shows the ad.
 */
package com.welrenex.android.sdk.interstitials;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.api.ApiUrls;
import com.welrenex.android.sdk.system.http.ApiResponse;
import com.welrenex.android.sdk.system.service.WelreNexService;

import org.json.JSONObject;

public final class InterstitialAdUtils {

    /**
     * Launch the Interstitial Ad if it's due
     *
     * @param context
     * @param nextIntent
     * @param funnelId
     * @param appSection
     */
    public static final void startIfDue(Context context,
                                        PendingIntent nextIntent,
                                        String funnelId,
                                        String appSection) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("ANCHO_SDK_PREFS", 0);
        // Defaults to 0, so the first call on a fresh install is due.
        int countdown = settings.getInt("Ancho_FullScreen_Countdown", 0);
        SharedPreferences.Editor updater = settings.edit();

        boolean pass = false;
        if(countdown <= 0){

            // Opening the webview cache database is a gate for showing the ad; a null result takes
            // the not-due path.
            SQLiteDatabase db = context.openOrCreateDatabase("webviewCache.db", 0, null);

            if(db != null){
                pass = true;
                db.close();
            }

            if(pass){
                Intent i = new Intent(context, InterstitialAd.class);
                i.putExtra("nextIntent", nextIntent);
                i.putExtra("funnelId", funnelId);
                i.putExtra("appSection", appSection);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity starts before the frequency fetch. The ad is already showing, so
                // a failed fetch counts as an answer without a frequency field.
                context.startActivity(i);
                // Stays 1 if the fetch throws or the reply has no frequency, which stores 0 and
                // makes the next call due again.
                int frequency = 1;
                try {
                    // Get frequency and reset countdown
                    ApiUrls.getInstance(context);
                    String url = ApiUrls.getAdwallFrequencyUrl();
                    ApiClient client = new ApiClient(context);
                    ApiResponse response = client.get(url);
                    JSONObject obj = response.getBody();
                    if(obj.has("frequency")){
                        frequency = obj.getInt("frequency");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Storing frequency - 1 counts this showing, so the ad appears once per frequency
                // calls.
                updater.putInt("Ancho_FullScreen_Countdown", frequency - 1);
                updater.commit();
            } else {
                // The countdown is decremented even here and can go below zero; the <= 0 test
                // still treats that as due.
                updater.putInt("Ancho_FullScreen_Countdown", countdown - 1);
                InterstitialAdUtils.sendAdStatus(context, false,"Not Due");

                // nextIntent is fired only when no ad is shown; when one is shown, InterstitialAd
                // fires it on finish().
                if (nextIntent != null)
                {
                    try {
                        nextIntent.send();
                    } catch (CanceledException e) {
                        e.printStackTrace();
                    }
                }
                // commit() writes the decremented count synchronously after nextIntent is sent.
                updater.commit();
            }
        } else {
            // Countdown is positive: skip this call and move one step closer to due.
            updater.putInt("Ancho_FullScreen_Countdown", countdown - 1);
            InterstitialAdUtils.sendAdStatus(context, false, "Not Due");

            if (nextIntent != null)
            {
                try {
                    nextIntent.send();
                } catch (CanceledException e) {
                    e.printStackTrace();
                }
            }
            updater.commit();
        }
    }

    /**
     * Send Status. This is handed to the WelreNexService
     *
     * @param context
     * @param success
     * @param message
     */
    public final static void sendAdStatus(Context context, boolean success, String message){
        // The status goes to WelreNexService as SEND_AD_STATUS, carrying success, reason and
        // adtype as extras.
        Intent service = new Intent(context, WelreNexService.class);
        service.setAction("SEND_AD_STATUS");
        service.putExtra("success", success);
        service.putExtra("reason", message);
        service.putExtra("adtype", "Interstitial Ad");
        // The service is started, not bound, so the report is sent asynchronously with no result
        // returned.
        context.startService(service);
    }


}
