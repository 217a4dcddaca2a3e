package com.solvenor.catcamera.utils;

/**
 * Whether an ad may show when the user leaves the app (a remote-config value set at start). The ad
 * module shows no ads, so nothing keeps it.
 */
public class AdsExitConfig {
    private static final AdsExitConfig INSTANCE = new AdsExitConfig();

    public static AdsExitConfig getInstance() {
        return INSTANCE;
    }

    public void setShowAdsExit(boolean show) {
    }
}
