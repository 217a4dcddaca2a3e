/*
 * Keeps one process-wide, in-memory store of product details keyed by string, plus three purchase
 * lists (owned, pending, consumed) that billing code fills and queries. Writers either append with
 * the add methods or replace a whole list with the set methods. The read accessors hand back the
 * live lists, so callers see later changes.
 */
package com.lanbenix.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

class BillingCache {
    /**
     * Entries are keyed by product id when filled through putProductDetail or putProductDetails,
     * while putProductDetailForKey accepts any key, and a repeated key overwrites the earlier
     * entry.
     */
    private var productDetails: MutableMap<String, ProductDetails> = HashMap()
    private val purchases = mutableListOf<Purchase>()
    private val pendingPurchases = mutableListOf<Purchase>()
    private val consumedPurchases = mutableListOf<Purchase>()

    /**
     * Returns the backing list itself rather than a snapshot, so it reflects every later add, set
     * or clear.
     */
    fun purchases(): List<Purchase> = purchases
    fun pendingPurchases(): List<Purchase> = pendingPurchases
    fun consumedPurchases(): List<Purchase> = consumedPurchases

    fun copyProductDetails(productDetails: Map<String, ProductDetails>): Map<String, ProductDetails> =
        productDetails as MutableMap<String, ProductDetails>

    fun putProductDetail(productDetail: ProductDetails) {
        productDetails[productDetail.productId] = productDetail
    }

    fun putProductDetailForKey(key: String, productDetail: ProductDetails) {
        productDetails[key] = productDetail
    }

    fun putProductDetails(data: List<ProductDetails>) {
        data.forEach { productDetails[it.productId] = it }
    }

    fun addPurchase(purchase: Purchase): Boolean = purchases.add(purchase)

    fun addPurchases(data: List<Purchase>): Boolean = purchases.addAll(data)

    /**
     * Clears first so the list holds exactly the given purchases, and passing an empty list
     * empties it.
     */
    fun setPurchases(data: List<Purchase>) {
        purchases.clear()
        purchases.addAll(data)
    }

    fun addPendingPurchase(purchase: Purchase): Boolean = pendingPurchases.add(purchase)

    fun setPendingPurchases(data: List<Purchase>) {
        pendingPurchases.clear()
        pendingPurchases.addAll(data)
    }

    fun addConsumedPurchases(vararg data: Purchase) {
        consumedPurchases.addAll(data)
    }

    fun setConsumedPurchases(data: List<Purchase>) {
        consumedPurchases.clear()
        consumedPurchases.addAll(data)
    }

    fun clearPendingPurchases() {
        pendingPurchases.clear()
    }

    fun clearConsumedPurchases() {
        consumedPurchases.clear()
    }

    fun getProductDetail(productId: String): ProductDetails? = productDetails[productId]

    /**
     * True when any pending purchase lists this id among its products, and false when the list is
     * empty.
     */
    fun hasPendingPurchase(productId: String): Boolean =
        pendingPurchases().any { it.products.contains(productId) }

    fun hasPurchase(productId: String): Boolean =
        purchases().any { it.products.contains(productId) }

    companion object {
        @Volatile
        private var INSTANCE: BillingCache? = null

        @JvmStatic
        fun getInstance(): BillingCache = INSTANCE ?: synchronized(BillingCache::class.java) {
            INSTANCE ?: BillingCache().also { INSTANCE = it }
        }
    }
}
