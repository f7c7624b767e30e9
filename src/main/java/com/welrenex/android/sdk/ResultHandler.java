/*
 * Turns reply messages from the bound services into result bundles for the SDK's registered
 * receivers and into app wall prefetch callbacks. WelrenexSDK wraps this handler in
 * replyMessenger, which WelrenexServiceConnection sends to each connected service as replyTo.
 * Every message is first read for an int "response" status and a "reason" string. Kinds 3, 4 and 5
 * forward that status and the campaign type list to sendRegistration before notifying receivers,
 * and kind 6 reports whether an ad was shown. Kind 8 stores the prefetched URL and expiry on the
 * SDK, then notifies and clears the waiting prefetch listeners.
 */
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrenex.android.sdk.system.api.EligibilityChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

final class ResultHandler extends Handler {

    /**
     * SDK whose receivers, registration and prefetch fields the replies update.
     */
    private WelrenexSDK sdk;

    private ResultHandler(final WelrenexSDK sdk, byte b) {
        this.sdk = sdk;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Bundle.getInt returns 0 when "response" is absent, so a missing status reads as 0.
        final int status = msg.getData().getInt("response");
        String reason;
        // Only case 3 uses this defaulted reason; case 6 reads the raw value again.
        if ((reason = msg.getData().getString("reason")) == null) {
            reason = "";
        }
        switch (msg.what) {
            case 3: {
                // If the key is absent this list is null and is passed on unchanged.
                final ArrayList list = (ArrayList) msg.getData().getSerializable("campaignTypeId");
                sdk.sendRegistration(status, list);
                final Bundle b = new Bundle();
                b.putString("status", EligibilityChecker.getStatusName(status));
                // statusCode keeps the raw number so receivers can compare it with the
                // ELIGIBILITY_ constants.
                b.putInt("statusCode", status);
                // A reason is attached only for ineligible (2) or failed (-1); an eligible status
                // of 4, for example, gets no reason key.
                if (status == WelrenexSDK.ELIGIBILITY_INELIGIBLE || status == WelrenexSDK.ELIGIBILITY_FAILED) {
                    b.putString("reason", reason);
                }
                final String eligibilityBody = msg.getData().getString("eligibility_body");
                // Copied even when absent, in which case the key maps to null.
                b.putString("eligibility_body", eligibilityBody);
                sdk.notifyResult(b);
                break;
            }

            case 4: {
                sdk.sendRegistration(status, (ArrayList)msg.getData().getSerializable("campaignTypeId"));

                final Bundle b = new Bundle();
                // Unlike case 3, the status text here is fixed whatever number arrives.
                b.putString("status", "Accepted");
                b.putInt("statusCode", status);
                sdk.notifyResult(b);
                break;
            }

            case 5: {
                sdk.sendRegistration(status, (ArrayList)msg.getData().getSerializable("campaignTypeId"));

                final Bundle b = new Bundle();
                b.putString("status", "Declined");
                b.putInt("statusCode", status);
                sdk.notifyResult(b);
                break;
            }

            case 6: {
                final Bundle b = new Bundle();
                // A missing "result" reads as false, giving ad_not_shown.
                b.putString("status", (msg.getData().getBoolean("result") ? "ad_finished" : "ad_not_shown"));
                if (msg.getData().getString("reason") != null) {
                    b.putString("reason", msg.getData().getString("reason"));
                }
                if (msg.getData().getString("adtype") != null) {
                    b.putString("adtype", msg.getData().getString("adtype"));
                }
                sdk.notifyResult(b);
                break;
            }

            case 8: {
                // Listeners hear success only if success is true, url and expires are both present
                // and expires parses; every other path reports failure.
                if (msg.getData().containsKey("success")) {
                    final Boolean success = msg.getData().getBoolean("success");
                    if (success && msg.getData().containsKey("url") && msg.getData().containsKey("expires")) {
                        // The URL is stored before parsing, so after a ParseException
                        // prefetchedUrl is new while prefetchExpiry keeps its earlier value.
                        sdk.prefetchedUrl = msg.getData().getString("url");
                        final String expires = msg.getData().getString("expires");

                        // Return it as an RFC-1123 date time, convert to a date. Its day and month
                        // names are English, whatever the device locale.
                        final SimpleDateFormat sdf = new SimpleDateFormat(
                                "EEE, d MMM yyyy HH:mm:ss z", Locale.US);

                        try {
                            // The pattern needs a day name, day of month, month name, year,
                            // 24-hour time and zone; a string lacking any of these throws
                            // ParseException.
                            sdk.prefetchExpiry = sdf.parse(expires);

                            for (final Object o : sdk.prefetchListeners) {
                                final AdPrefetchListener l = (AdPrefetchListener) o;
                                l.onAdPrefetchSuccess(AdPrefetchListener.AD_TYPE_APP_WALL);
                            }
                            // Clearing after notifying means each queued listener gets exactly one
                            // callback per reply.
                            sdk.prefetchListeners.clear();

                        } catch (final ParseException e) {
                            for (final Object o : sdk.prefetchListeners) {
                                final AdPrefetchListener l = (AdPrefetchListener) o;
                                l.onAdPrefetchFailure(AdPrefetchListener.AD_TYPE_APP_WALL);
                            }
                            sdk.prefetchListeners.clear();
                        }
                    } else {
                        // Reached when success is false or url or expires is missing.
                        for (final Object o : sdk.prefetchListeners) {
                            final AdPrefetchListener l = (AdPrefetchListener) o;
                            l.onAdPrefetchFailure(AdPrefetchListener.AD_TYPE_APP_WALL);
                        }
                        sdk.prefetchListeners.clear();
                    }
                } else {
                    // A reply without a success key counts as failure.
                    for (final Object o : sdk.prefetchListeners) {
                        final AdPrefetchListener l = (AdPrefetchListener) o;
                        l.onAdPrefetchFailure(AdPrefetchListener.AD_TYPE_APP_WALL);
                    }
                    sdk.prefetchListeners.clear();
                }
                break;
            }

            // Kinds not handled above go to Handler's default, which does nothing.
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Package constructor used by WelrenexSDK. It delegates to the private one.
     */
    ResultHandler(final WelrenexSDK sdk) {
        this(sdk, (byte) 0);
    }
}
