package com.lanbenix.billing.billing

import com.android.billingclient.api.Purchase

/**
 * What a screen tells BillingManager (the ids to query) and what it is told back. BillingManager
 * calls onBillingSetupFinished() once connected and onBillingReady() once the owned purchases are
 * known.
 */
interface BillingCallback {
    fun getSubscriptionProductIds(): List<String>

    fun getInAppProductIds(): List<String>

    /** Ids checked by isAnyProductPurchased(), together with getRestoredIds(). */
    fun getPurchasedIds(): Collection<String> = getInAppProductIds()

    fun getRestoredIds(): Collection<String> = getSubscriptionProductIds()

    /** BillingManager connects when the lifecycle it observes is created. */
    fun startConnection() = observeBillingLifecycle()

    /** The screen hands BillingManager to its lifecycle here. */
    fun observeBillingLifecycle()

    fun onBillingSetupFinished() {}

    fun onBillingReady() {}

    fun onPurchasesUpdated(purchases: List<Purchase>) {}

    fun onPurchaseCancelled() {}

    fun onBillingError(code: Int, message: String) {}

    fun onBillingServiceDisconnected() {}
}
