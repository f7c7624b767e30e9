package com.welrenex.android.sdk.system.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.celltick.lockscreen.Lockscreen;
import com.welrenex.android.sdk.WelrenexSDK;
import com.welrenex.android.sdk.devicereg.termsandconditions.TermsAndConditionsActivity;
import com.welrenex.android.sdk.offer.ApiClient;
import com.welrenex.android.sdk.system.analytics.event.AnalyticsTracker;
import com.welrenex.android.sdk.system.analytics.event.FunnelAttributes;
import com.welrenex.android.sdk.system.exception.APIException;
import com.welrenex.android.sdk.system.http.ApiResponse;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class is responsible for the activation of eligible devices
 * in the ANCHO platform.
 */
public class ActivationManager {

	/**
	 * Set only by the Context constructor. sendActivation and register need it non-null.
	 */
	private Context context;
    // Analytics tracking
    private AnalyticsTracker tracker;
    private FunnelAttributes activationStep;


	public ActivationManager() {}


    /**
     * Converts density independent pixels to pixels.
     */
    public static int dpToPx(float dp, Context context)
    {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float px = TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, dp,metrics );
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3dp at density
        // 1.5 gives 4.5, which becomes 5.
        return (int)(px+0.5f);
    }

    /**
     * Used to calculate the screen diagonal
     * @param context
     * @return
     */
    public static final double getScreenDiagonal(Context context){
        double diagonal_total;
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();

        float xdpi = metrics.xdpi, ydpi = metrics.ydpi;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Pixel counts are divided by dots per inch, so the diagonal is in inches.
        diagonal_total = Math.sqrt(Math.pow((double)height/(double)ydpi, 2) +  Math.pow((double)width/(double)xdpi, 2) );

        return diagonal_total;
    }

    /**
     * Gets the screen width and height in dp.
     *
     * @param context
     * @return Point - holds the width and height of the screen
     */
    public static Point getScreenSize(Context context) {
        int width, height;

        // screenWidthDp and screenHeightDp exist from API 13. Older devices derive dp from pixels
        // divided by density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = context.getResources().getConfiguration();
            width = config.screenWidthDp;
            height = config.screenHeightDp;
        } else {
            // Get the screen width and height
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);

            float density  = context.getResources().getDisplayMetrics().density;
            float dpHeight = outMetrics.heightPixels / density;
            float dpWidth  = outMetrics.widthPixels / density;

            // The cast truncates. For example, 480px at density 1.5 gives 320dp.
            width = (int) dpWidth;
            height = (int) dpHeight;
        }

        return new Point(width, height);
    }


    /**
	 * Constructor
	 * @param context
	 */
	public ActivationManager(Context context) {
		this.context = context;
	}

	/**
	 * Sends the activation and launches Terms & Condition if necessary
	 *
	 * @param activationStatusCode
	 *      (1)  Activated: starts the alarm and sets up the lockscreen if needed
	 *      (2)  Ineligible
	 * 	  	(3)  Unregistered
	 * 	  	(4)  Eligible: shows the Terms & Conditions
	 *    	(5)  Skipped
	 *    	other values are tracked as failed
	 * @param applicationId
	 * @param deviceId
	 * @param adTypes
	 */
    public void sendActivation(int activationStatusCode, String applicationId,
                               String deviceId, ArrayList<Integer> adTypes) {
    	SharedPreferences preferences = context.getSharedPreferences("ANCHO_SDK_PREFS", Context.MODE_PRIVATE);

        // A new funnel id is made for each call, and all steps tracked in this call share it.
        final String funnelId = UUID.randomUUID().toString();
        tracker = AnalyticsTracker.getInstance(context, "AnchoSDK");

        switch(activationStatusCode) {
        // Activated
        case WelrenexSDK.ELIGIBILITY_ACTIVE:
        {

	        // Only status 1 starts the alarm. Every other status cancels it.
	        ApiClient.startAlarm( context, false );

	        // ad type 9 is the lockscreen
	        if ( adTypes != null &&
						adTypes.size() > 0 &&
						adTypes.contains( 9 ) ) {
					// check if lockscreen is already installed

				try {
					// Checked before Lockscreen is touched, so an app without that library skips
					// setup instead of failing.
					Class.forName("com.celltick.lockscreen.Lockscreen"); // throws ClassNotFoundException
					Lockscreen lockscreen = Lockscreen.getInstance();
					// only act if the lockscreen is not installed
					if ( !lockscreen.isLockerAlreadyInstalled() ) {
						// only act if the lockscreen is currently disabled
						if ( !lockscreen.isEnabled() && !preferences.getBoolean("lockScreenInstalled", false)) {
							LockScreenUtils.setupLockScreen(context);
						}
					}
				} catch(ClassNotFoundException cnfe) {
					// lockscreen library is not available , therefore no functionality
				}
			}
        }

        break;
            // Unregistered
        case WelrenexSDK.ELIGIBILITY_UNREGISTERED:
        ApiClient.cancelAlarm( context);

        activationStep = new FunnelAttributes(funnelId, "INELIGIBLE", "Unregistered");
        tracker.track(context, "UserActivationStep", activationStep.getAttributes(), null);

        break;
            // Ineligible
        case WelrenexSDK.ELIGIBILITY_INELIGIBLE:
        ApiClient.cancelAlarm( context);

        activationStep = new FunnelAttributes(funnelId, "INELIGIBLE", "Ineligible");
        tracker.track(context, "UserActivationStep", activationStep.getAttributes(), null);

        break;
            // Skipped
        case WelrenexSDK.ELIGIBILITY_SKIPPED:

            ApiClient.cancelAlarm( context);
            // adTypes must be non-null for statuses 4 and 5, because they loop over it without a
            // check.
            for(int i = 0; i < adTypes.size(); i++) {

            activationStep = new FunnelAttributes(funnelId, "INELIGIBLE", "Skipped", adTypes.get(i).toString());
            tracker.track(context, "UserActivationStep", activationStep.getAttributes(), null);    
            }

        break;            
            // Eligible with ad types
        case WelrenexSDK.ELIGIBILITY_ELIGIBLE:
        for(int i = 0; i < adTypes.size(); i++) {

            activationStep = new FunnelAttributes(funnelId, "ELIGIBLE", "Eligible", adTypes.get(i).toString());
            tracker.track(context, "UserActivationStep", activationStep.getAttributes(), null);
        } 
        ApiClient.cancelAlarm( context);

        // the Terms & Conditions are only shown when the webview cache database can be opened
        SQLiteDatabase database = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
        // The Terms & Conditions screen is started only when this database can be opened. The
        // handle is closed at once.
        if (database != null) {
            database.close();

            ActivationDetails activationDetails = new ActivationDetails(deviceId, applicationId, "Active");

            String termsVersion = preferences.getString("termsVersion", "Default");

            // send user to terms and conditions
            Intent intent = new Intent(context, TermsAndConditionsActivity.class);
            intent.putExtra("applicationId", activationDetails.getApplicationId());
            intent.putExtra("deviceId", activationDetails.getDeviceId());
            intent.putExtra("status", activationDetails.getStatus());
            // Passing the funnel id lets the Terms screen track its steps in the same funnel.
            intent.putExtra("funnelId", funnelId);
            intent.putExtra("termsVersion", termsVersion);
            intent.putExtra("adTypesEligible", adTypes);
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        break;
            // Failed
        default:
        ApiClient.cancelAlarm( context);

        activationStep = new FunnelAttributes(funnelId, "FAILED", "Failed");
        tracker.track(context, "UserActivationStep", activationStep.getAttributes(), null);

        break;
        }
    }

    /**
     * Register Activation 
     * 
     * @param registrationStatusCode
     *      (1)   User Accepted
     *      (5)   User Denied
     *
     * @param adTypes
     * @return the status code of the registration call (200)
     */
    int register(int registrationStatusCode, ArrayList<Integer> adTypes) throws APIException {
		// The result is either 200 or an APIException. No other code is ever returned.
		int resultCode = 0;
        ApiClient apiClient = new ApiClient(context);

        // Called before the static URL lookup. Its return value is not used.
        ApiUrls.getInstance(this.context);
		String url = ApiUrls.getRegistrationUrl(adTypes, String.valueOf(registrationStatusCode));
		ApiResponse apiResponse = apiClient.put(url);
		resultCode = apiResponse.getStatusCode();
		if (resultCode == 200) {
			return resultCode;
		} else {
			throw new APIException(url + " returned a status other than 200");
		}
	}

}
