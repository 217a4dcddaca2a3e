package com.lanbenix.billing.model

import com.android.billingclient.api.ProductDetails
import java.time.Period

/**
 * One offer to buy: its token and the prices the paywall shows. [price] is the recurring price; a
 * free trial or an introductory price comes before it, for its period ([introCycles] times).
 */
data class PurchaseRequest(
    val productDetails: ProductDetails,
    val offerToken: String?,
    val price: String,
    val hasTrial: Boolean = false,
    val trialPeriod: Period? = null,
    val hasIntroPrice: Boolean = false,
    val introPrice: String? = null,
    val introPeriod: Period? = null,
    val introCycles: Int = 0,
)
