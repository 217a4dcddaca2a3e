/*
 * Stand-in for Google Play Billing's product and purchase records (com.android.billingclient:billing):
 * the members the app reads. BillingClient's stand-in fills them from its catalogue.
 */
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    class SubscriptionOfferDetails(
        val basePlanId: String,
        val offerId: String?,
        val offerTags: List<String>,
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    /** billingPeriod is ISO 8601 (P3D, P1W, P1Y); billingCycleCount 0 renews until cancelled. */
    class PricingPhase(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
    )
}

open class Purchase(val products: List<String>, val purchaseState: Int, val purchaseToken: String, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
