/*
 * Stand-in for the ad module (an ad service is not rebuilt here): it shows no ads, reports itself
 * initialised and loaded at once, and calls every "after the ad" callback at once.
 */
package com.lanbenix.adsmodule;

import android.app.Activity;
import android.content.Context;

public class AdsManager {

    public interface AdCloseListener {
        void onAdClosed();
    }

    public interface AdsCallback {
        void onAdsInitialized();

        void onAdLoaded();
    }

    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public static AdsManager getInstance(Context context) {
        return INSTANCE;
    }

    public void loadAds(Activity activity, String adUnitId, AdsCallback callback) {
        callback.onAdsInitialized();
        callback.onAdLoaded();
    }

    public boolean isReady() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    /** No ads are shown, so there is no time between them to keep. */
    public void setTimeShowDialog(long millis) {
    }

    public void showInterstitialAd(Activity activity, AdCloseListener listener) {
        listener.onAdClosed();
    }
}
