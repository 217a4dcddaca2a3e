package com.lanbenix.billing

import com.android.billingclient.api.ProductDetails

/** The product details a paywall last saw, so that the next one shows prices before billing answers. */
object PurchaseStore {
    private var productDetails: Map<String, ProductDetails> = emptyMap()

    @JvmStatic
    fun getProductDetails(): Map<String, ProductDetails> = productDetails

    /** The splash hands the same map untyped. */
    @JvmStatic
    fun updateProductDetails(details: Map<*, *>) {
        productDetails = details.values.filterIsInstance<ProductDetails>().associateBy { it.productId }
    }
}
