/*
 * Turns a successful billing update into premium state: the stored flag, ads config, gift state
 * and MainActivity's views.
 */
package vn.dravatra.background.removebg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanbenix.adsmodule.AdsConfig;
import com.lanbenix.billing.billing.BillingManager;

import gift.GiftState;

import java.util.List;

import premium.PremiumPreferences;

import vn.dravatra.background.removebg.base.BaseBillingActivity;

/**
 * Purchase callback for the yearly discount offer started from {@link MainActivity}.
 */
class PremiumPurchaseListener implements BillingManager.PurchaseListener {
    /**
     * The activity whose setPremium is called once premium is confirmed.
     */
    final MainActivity activity;

    PremiumPurchaseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseCancelled() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<? extends Purchase> purchases) {
        // Checks BaseBillingActivity.hasPremium rather than the purchases list, so an update with
        // no premium changes nothing.
        if (BaseBillingActivity.hasPremium()) {
            PremiumPreferences.setPremium(activity, true);
            AdsConfig.isPremium = true;
            GiftState.setEnabled(false);
            activity.setPremium(true);
        }
    }
}
