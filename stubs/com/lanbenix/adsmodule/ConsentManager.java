/*
 * Stand-in for the ad module's consent form (an ad service is not rebuilt here): no form is shown;
 * consent counts as gathered at once.
 */
package com.lanbenix.adsmodule;

import android.app.Activity;
import android.content.Context;

public class ConsentManager {

    public interface OnConsentListener {
        void onUpdate();

        void onConsentFinished();
    }

    private static final ConsentManager INSTANCE = new ConsentManager();

    public static ConsentManager getInstance(Context context) {
        return INSTANCE;
    }

    public void gatherConsent(Activity activity, String testDeviceId, OnConsentListener listener) {
        listener.onUpdate();
        listener.onConsentFinished();
    }

    public boolean canRequestAds() {
        return true;
    }

    public boolean isConsentCompleted() {
        return true;
    }
}
