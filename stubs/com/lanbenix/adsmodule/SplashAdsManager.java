/*
 * Stand-in for the ad module's splash ad (an ad service is not rebuilt here): no ad is shown and
 * the callback is told at once that none was shown.
 */
package com.lanbenix.adsmodule;

import android.app.Activity;

import java.util.function.BiConsumer;

public class SplashAdsManager {

    public static void showSplashAd(Activity activity, boolean showOpenAd, boolean showInterstitial,
                                    boolean purchased, BiConsumer<Boolean, Boolean> onDone) {
        onDone.accept(false, false);
    }
}
