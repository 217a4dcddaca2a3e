/*
 * Stand-in for the ad module's interstitial (an ad service is not rebuilt here): nothing is shown,
 * it reports loaded, and the "after the ad" callback runs at once.
 */
package com.lanbenix.adsmodule;

import android.app.Activity;

public class LayoutPickerFragment {

    private static final LayoutPickerFragment INSTANCE = new LayoutPickerFragment();

    public static LayoutPickerFragment getInstance() {
        return INSTANCE;
    }

    public void loadInterstitialAd(Activity activity) {
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean isInterstitialEnabled() {
        return true;
    }

    public void showInterstitialAd(Activity activity, Runnable afterAd, boolean showLoading) {
        afterAd.run();
    }
}
