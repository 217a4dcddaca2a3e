package com.solvenor.catcamera.utils;

/**
 * Whether an ad may show when the user leaves the app (a remote-config value set at start).
 */
public class AdsExitConfig {
    private static final AdsExitConfig INSTANCE = new AdsExitConfig();
    private boolean showAdsExit;

    public static AdsExitConfig getInstance() {
        return INSTANCE;
    }

    public void setShowAdsExit(boolean show) {
        showAdsExit = show;
    }
}
