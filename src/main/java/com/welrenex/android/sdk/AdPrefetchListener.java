package com.welrenex.android.sdk;

/**
 * Callbacks come from the SDK's reply handler, or directly inside prefetchAppWall when a
 * prefetched app wall is still valid.
 */
public interface AdPrefetchListener {

    /**
     * Value indicating an interstitial ad
     */
    public static final int AD_TYPE_INTERSTITIAL = 0;

    /**
     * Value indicating an App Wall ad
     */
    public static final int AD_TYPE_APP_WALL = 1;

    /**
     * Called when the ad was prefetched successfully.
     *
     * @param adType the type of the prefetched ad, one of the AD_TYPE_ values
     */
    public void onAdPrefetchSuccess(int adType);

    /**
     * Called when prefetching the ad failed.
     *
     * @param adType the type of the ad, one of the AD_TYPE_ values
     */
    public void onAdPrefetchFailure(int adType);
}
