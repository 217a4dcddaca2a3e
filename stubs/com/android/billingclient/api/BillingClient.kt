/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing): no Play Store is
 * reachable here. It answers product queries from the small catalogue beside it (catalogue.tsv),
 * owns nothing, and answers every purchase unpaid (the sheet comes back cancelled). Only test code
 * may switch it to paid, or to a store that is unavailable, through its private fields.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Accepts a missing listener, leaving purchase results undelivered, whereas the library's
         * build() throws IllegalArgumentException when no listener was set.
         */
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private val ok = BillingResult(BillingResponseCode.OK, "")

    var isReady = false
        private set

    /** Answers on the main thread, as the store's service does. */
    fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = available
            listener.onBillingSetupFinished(
                if (available) ok else BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store unavailable")
            )
        }
    }

    /**
     * Only clears isReady: later calls still answer as usual, where the library answers
     * SERVICE_DISCONNECTED once the connection has ended.
     */
    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val wanted = params.productList.map { it.productId to it.productType }
        main.post { listener.onProductDetailsResponse(ok, catalogue.filter { (it.productId to it.productType) in wanted }) }
    }

    /** The stand-in owns nothing. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post { listener.onQueryPurchasesResponse(ok, emptyList()) }
    }

    /**
     * Shows no purchase sheet, ignores the activity and takes only the first product. It returns
     * OK even before a successful connection, where the library returns SERVICE_DISCONNECTED; the
     * outcome comes later through the listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.first().productDetails.productId
        main.post {
            if (paid) {
                listener?.onPurchasesUpdated(ok, listOf(Purchase(listOf(product), Purchase.PurchaseState.PURCHASED, "token-$product", false)))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null)
            }
        }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(ok) }
    }

    companion object {
        /** Switched by test code only. */
        private var paid = false
        private var available = true

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** One row an offer: productId, type, basePlanId, offerId, pricing phases (see the file). */
        private val catalogue: List<ProductDetails> by lazy {
            val rows = BillingClient::class.java.getResourceAsStream("catalogue.tsv")!!.bufferedReader().readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split('\t') }
            rows.groupBy { it[0] }.map { (id, offers) ->
                val type = offers[0][1]
                if (type == ProductType.INAPP) {
                    val (micros, currency) = amount(offers[0][4])
                    ProductDetails(id, type, ProductDetails.OneTimePurchaseOfferDetails(format(micros, currency), micros, currency), null)
                } else {
                    ProductDetails(id, type, null, offers.map { row ->
                        val offerId = row[3].takeIf { it != "-" }
                        ProductDetails.SubscriptionOfferDetails(row[2], offerId, listOfNotNull(offerId), "$id:${row[2]}:${row[3]}",
                            ProductDetails.PricingPhases(row[4].split(';').map { phase ->
                                val (micros, currency) = amount(phase)
                                val (period, cycles) = phase.trim().split(' ').drop(2)
                                ProductDetails.PricingPhase(format(micros, currency), micros, currency, period, cycles.toInt())
                            }))
                    })
                }
            }
        }

        private fun amount(phase: String): Pair<Long, String> =
            phase.trim().split(' ').let { (price, currency) -> Math.round(price.toDouble() * 1_000_000) to currency }

        /**
         * Price text is built here in US English whatever the device's locale, with a zero amount
         * written as Free, whereas the library gives the formatted price Play sends.
         */
        private fun format(micros: Long, currency: String): String =
            if (micros == 0L) "Free"
            else NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = Currency.getInstance(currency) }
                .format(micros / 1_000_000.0)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The stand-in owns nothing of any type, so the type is not kept. */
class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    /** The stand-in answers for the product whatever its offer, so the offer token is not kept. */
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Every acknowledgement succeeds, so the purchase token is not kept. */
class AcknowledgePurchaseParams private constructor() {
    class Builder internal constructor() {
        fun setPurchaseToken(purchaseToken: String) = this
        fun build() = AcknowledgePurchaseParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
