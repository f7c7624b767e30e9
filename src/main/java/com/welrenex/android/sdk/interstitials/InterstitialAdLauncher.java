/*
 * Handles an INTERSTITIAL_AD intent. It either passes the request through the frequency cap in
 * InterstitialAdUtils.startIfDue or starts InterstitialAd directly. With no network, or if either
 * path throws, it fires the caller's nextIntent right away and reports a failure, so the host
 * app's flow goes on without an ad.
 */
package com.welrenex.android.sdk.interstitials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welrenex.android.sdk.system.api.ApiUrls;

import java.util.UUID;

public class InterstitialAdLauncher {

	private static final String tag = InterstitialAdLauncher.class.getSimpleName();


    private boolean frequencyFlag;
    private Context context;
	
	/** Next Intent to fire off **/
	private PendingIntent nextIntent;
	
	/** AdId **/
	private String adId;
	
	/** AppSection **/
	private String appSection;
	
	
	public InterstitialAdLauncher(Context context) {
		this.context = context;
	}
	
	
    /**
     * Launch the interstitial ad
     *
     * @param intent
     */
    public final void launch(Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored; nextIntent is not fired and no status is sent.
        if(action.equals("INTERSTITIAL_AD")){
		
	        nextIntent = intent.getParcelableExtra("nextIntent");
	        
	        ApiUrls apiUrls = ApiUrls.getInstance(context);	        
			if(apiUrls.isNetworkAvailable()){
			    // A fresh id is made for each launch and passed to startIfDue as the funnel id.
			    adId = UUID.randomUUID().toString();
				appSection = intent.getStringExtra("appSection");
                // Defaults to true, so the frequency cap applies unless the caller sets the flag
                // to false.
                frequencyFlag = intent.getBooleanExtra("frequencyFlag", true);
                try {
                    if (frequencyFlag)
                    {
                        InterstitialAdUtils.startIfDue(context, nextIntent, adId, appSection);
                    }
                    else
                    {
                        // This path sends no funnelId, so InterstitialAd generates one.
                        Intent i = new Intent(context, InterstitialAd.class);
                        i.putExtra("nextIntent", nextIntent);
                        i.putExtra("appSection", appSection);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                } catch (Exception e) {
                    // On failure nextIntent is fired here, since no activity will fire it from
                    // finish().
                    sendPendingIntent(nextIntent);
                    InterstitialAdUtils.sendAdStatus(context, false, "Error: " + e.getMessage());
                }
			} else {
				// If we can't access the network, there is no point in going any further
				sendPendingIntent(nextIntent);
				InterstitialAdUtils.sendAdStatus(context, false, "Error: Network unavailable"); 
			}
    }

    }
    
    /**
     * Fire off the original next intent
     */
    private static void sendPendingIntent(PendingIntent intent) {

        // A null intent means there is nothing to continue. A canceled one is logged and ignored.
        if (intent != null)
        {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

    }

}
