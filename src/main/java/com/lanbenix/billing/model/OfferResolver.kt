package com.lanbenix.billing.model

import com.android.billingclient.api.ProductDetails
import com.lanbenix.billing.ext.TrialDaysParser
import java.time.Period

/** Picks the offer of a product that a plan buys and reads its prices. */
object OfferResolver {

    /** The product's offer that starts with a free phase; with [tag], only an offer carrying that tag. */
    fun findTrialOffer(productDetails: ProductDetails?, tag: String?): PurchaseRequest? =
        productDetails?.subscriptionOfferDetails.orEmpty()
            .filter { tag == null || tag in it.offerTags }
            .firstOrNull { it.pricingPhases.pricingPhaseList.size > 1 && it.pricingPhases.pricingPhaseList[0].priceAmountMicros == 0L }
            ?.let { toRequest(productDetails!!, it) }

    /**
     * The offer carrying [tag], else the plain base plan (no offer id), else the first offer; a
     * one-time product gives its one price.
     */
    fun buildOffer(productDetails: ProductDetails?, tag: String?): PurchaseRequest? {
        if (productDetails == null) return null
        val offers = productDetails.subscriptionOfferDetails
            ?: return productDetails.oneTimePurchaseOfferDetails?.let { PurchaseRequest(productDetails, null, it.formattedPrice) }
        val offer = offers.firstOrNull { tag != null && tag in it.offerTags }
            ?: offers.firstOrNull { it.offerId == null }
            ?: offers.firstOrNull()
            ?: return null
        return toRequest(productDetails, offer)
    }

    /** The offer of the first id in [productIds] whose details are known. */
    fun buildDirect(productIds: List<String>, productDetails: Map<String, ProductDetails?>, tag: String?): PurchaseRequest? =
        productIds.firstNotNullOfOrNull { buildOffer(productDetails[it], tag) }

    private fun toRequest(productDetails: ProductDetails, offer: ProductDetails.SubscriptionOfferDetails): PurchaseRequest {
        val phases = offer.pricingPhases.pricingPhaseList
        val first = phases.first().takeIf { phases.size > 1 }
        val trial = first?.takeIf { it.priceAmountMicros == 0L }
        val intro = first?.takeIf { it.priceAmountMicros > 0L }
        return PurchaseRequest(
            productDetails, offer.offerToken, phases.last().formattedPrice,
            hasTrial = trial != null,
            trialPeriod = trial?.let { period(it.billingPeriod) },
            hasIntroPrice = intro != null,
            introPrice = intro?.formattedPrice,
            introPeriod = intro?.let { period(it.billingPeriod) },
            introCycles = intro?.billingCycleCount ?: 0,
        )
    }

    /** Normalised to days, so that `.days` of a week or a month is its whole length. */
    private fun period(billingPeriod: String): Period = Period.ofDays(TrialDaysParser.parse(billingPeriod))
}
