/*
 * Wraps one BillingClient tied to a lifecycle: onCreate connects and onDestroy ends the
 * connection. After setup it loads product details for the callback's subscription and in-app ids.
 * It also queries owned purchases of both types, writing them to BillingCache and LiveData before
 * calling onBillingReady. A purchase flow takes an optional PurchaseListener, held until the next
 * onPurchasesUpdated, where new purchases are cached, published, acknowledged and reported. Store
 * calls are wrapped in RxJava Singles and Completables, and query failures end in the callback's
 * onBillingError.
 */
package com.lanbenix.billing.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lanbenix.billing.BillingCache
import com.lanbenix.billing.model.OfferResolver
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Connects to the store while the lifecycle it observes is created, puts the product details and
 * the owned purchases into [BillingCache] and its LiveData, launches purchase flows and reports to
 * the [BillingCallback].
 */
class BillingManager(private val activity: Activity, application: Application) :
    DefaultLifecycleObserver, PurchasesUpdatedListener {

    /** Told about one purchase flow. onPurchasesUpdated gets every result, a cancel included. */
    interface PurchaseListener {
        fun onBillingFlowLaunched() {}

        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)

        fun onPurchaseCancelled() {}
    }

    /**
     * Carries the store's BillingResult through Rx errors, so reportFailure can pass on the
     * original response code.
     */
    private class BillingException(val result: BillingResult) : Exception(result.debugMessage)

    /**
     * Without a callback, setup still connects and caches owned purchases, but loads no product
     * details and reports nothing.
     */
    var callback: BillingCallback? = null
        private set

    /**
     * enablePendingPurchases lets the store return pending purchases, which this class keeps apart
     * from paid ones.
     */
    private val client = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build()
    private val cache = BillingCache.getInstance()
    private val productDetails = MutableLiveData<Map<String, ProductDetails>>()
    private val purchases = MutableLiveData<List<Purchase>>()
    /**
     * Subscribers see only purchase lists sent after they subscribe, unlike the LiveData, which
     * keeps its last value.
     */
    private val updates = PublishSubject.create<List<Purchase>>()
    /**
     * Set only while a launched flow waits for its result. onPurchasesUpdated takes it and clears
     * it, so each listener hears one result.
     */
    private var purchaseListener: PurchaseListener? = null

    fun setCallback(callback: BillingCallback) {
        this.callback = callback
    }

    override fun onCreate(owner: LifecycleOwner) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup stops here, so neither details nor purchases are queried and
                // onBillingReady is not called for this connection.
                if (billingResult.responseCode != BillingResponseCode.OK) return reportError(billingResult)
                callback?.onBillingSetupFinished()
                loadProductDetails()
                // Ready only once the owned purchases are known: the ready handlers check them first.
                queryPurchases { callback?.onBillingReady() }
            }

            override fun onBillingServiceDisconnected() {
                callback?.onBillingServiceDisconnected()
            }
        })
    }

    override fun onDestroy(owner: LifecycleOwner) {
        client.endConnection()
    }

    private fun loadProductDetails() {
        val cb = callback ?: return
        // Both queries run and zip waits for both. If either fails, nothing is cached and
        // reportFailure gets the error.
        Single.zip(
            queryProductDetailList(cb.getSubscriptionProductIds(), BillingClient.ProductType.SUBS),
            queryProductDetailList(cb.getInAppProductIds(), BillingClient.ProductType.INAPP)
        ) { subs, inApp -> subs + inApp }
            .subscribe({ list ->
                cache.putProductDetails(list)
                // On a duplicate id the later entry wins, so an id listed as both subscription and
                // in-app keeps the in-app details.
                productDetails.value = list.associateBy { it.productId }
            }, ::reportFailure)
    }

    fun queryProductDetailList(productIds: List<String>, productType: String): Single<List<ProductDetails>> {
        // An empty id list answers at once without calling the store, so zip still gets two
        // results.
        if (productIds.isEmpty()) return Single.just(emptyList())
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }
        // Single.create defers the store call until subscription and makes it again on each
        // subscription.
        return Single.create { emitter ->
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
                if (result.responseCode == BillingResponseCode.OK) emitter.onSuccess(list) else emitter.onError(BillingException(result))
            }
        }
    }

    /**
     * first() throws inside map when the store returns no details for the id, so the Single fails
     * with that error.
     */
    fun queryProductDetail(productId: String, productType: String): Single<ProductDetails> =
        queryProductDetailList(listOf(productId), productType).map { it.first() }

    private fun queryPurchases(type: String): Single<List<Purchase>> = Single.create { emitter ->
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) emitter.onSuccess(list) else emitter.onError(BillingException(result))
        }
    }

    /** Replaces the owned purchases with the store's answer. */
    private fun queryPurchases(then: () -> Unit) {
        // Merges subscription and in-app purchases into one list, then splits it by state.
        // Purchases that are neither PURCHASED nor PENDING stay out of both cache lists.
        Single.zip(queryPurchases(BillingClient.ProductType.SUBS), queryPurchases(BillingClient.ProductType.INAPP)) { subs, inApp -> subs + inApp }
            .subscribe({ list ->
                cache.setPurchases(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
                cache.setPendingPurchases(list.filter { it.purchaseState == Purchase.PurchaseState.PENDING })
                // Reads back cache.purchases() after setPurchases, so the LiveData mirrors the
                // cache's list.
                purchases.value = cache.purchases().toList()
                // Acknowledgement runs on its own and its errors are ignored. then() does not wait
                // for it.
                processPurchases(list).subscribe({}, {})
                then()
            }, ::reportFailure)
    }

    /**
     * Queries the store again and replaces the cached purchases, with nothing to run afterwards.
     */
    fun restorePurchases() = queryPurchases {}

    /** Acknowledges the paid purchases not acknowledged yet, as the store requires. */
    fun processPurchases(purchases: List<Purchase>): Completable = Completable.merge(
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }.map { purchase ->
            Completable.create { emitter ->
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {
                    // Each purchase gets its own acknowledge call. merge completes when all of
                    // them do and fails on the first error. An empty filter gives an empty merge
                    // that completes at once.
                    if (it.responseCode == BillingResponseCode.OK) emitter.onComplete() else emitter.onError(BillingException(it))
                }
            }
        })

    /**
     * Emits the purchases of each successful flow result after they are cached. Startup and
     * restore queries do not emit here.
     */
    fun purchaseUpdates(): Observable<List<Purchase>> = updates

    /** Buys the product's trial offer when it has one, else its base plan. */
    fun launchBillingFlow(productDetails: ProductDetails, listener: PurchaseListener?) = launchOfferFlow(
        productDetails,
        (OfferResolver.findTrialOffer(productDetails, null) ?: OfferResolver.buildOffer(productDetails, null))?.offerToken,
        listener
    )

    /**
     * A null offerToken builds the params without one.
     */
    fun launchOfferFlow(productDetails: ProductDetails, offerToken: String?, listener: PurchaseListener?) {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
            .apply { offerToken?.let { setOfferToken(it) } }.build()
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build())
        // On a launch failure the listener is never stored. It gets the result at once with null
        // purchases, and the error also goes to the callback.
        if (result.responseCode == BillingResponseCode.OK) {
            purchaseListener = listener
            listener?.onBillingFlowLaunched()
        } else {
            listener?.onPurchasesUpdated(result, null)
            reportError(result)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val listener = purchaseListener
        // Cleared before any call, so a listener that starts a new flow from its handler keeps the
        // new listener.
        purchaseListener = null
        val code = billingResult.responseCode
        // An OK result with null purchases skips storing, but the callback is still told OK with
        // an empty list.
        if (code == BillingResponseCode.OK && purchases != null) {
            // Stored before anyone is told, since they check the cache.
            purchases.forEach {
                // Purchases in other states are not cached. They still go to processPurchases,
                // whose filter skips them, and to updates.
                when (it.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> cache.addPurchase(it)
                    Purchase.PurchaseState.PENDING -> cache.addPendingPurchase(it)
                }
            }
            this.purchases.value = cache.purchases().toList()
            processPurchases(purchases).subscribe({}, {})
            updates.onNext(purchases)
        }
        listener?.onPurchasesUpdated(billingResult, purchases)
        // On USER_CANCELED the listener hears twice: first onPurchasesUpdated with the result,
        // then onPurchaseCancelled.
        when (code) {
            BillingResponseCode.OK -> callback?.onPurchasesUpdated(purchases.orEmpty())
            BillingResponseCode.USER_CANCELED -> {
                listener?.onPurchaseCancelled()
                callback?.onPurchaseCancelled()
            }
            else -> reportError(billingResult)
        }
    }

    /**
     * Errors other than BillingException, such as first() finding no element, are reported as
     * BILLING_UNAVAILABLE with the throwable's message.
     */
    private fun reportFailure(error: Throwable) =
        reportError((error as? BillingException)?.result ?: BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, error.message ?: ""))

    private fun reportError(result: BillingResult) {
        callback?.onBillingError(result.responseCode, result.debugMessage)
    }

    /** The raw ISO 8601 length of the product's free trial, or null. */
    fun getTrialInfo(productDetails: ProductDetails): String? = productDetails.subscriptionOfferDetails.orEmpty()
        .flatMap { it.pricingPhases.pricingPhaseList }.firstOrNull { it.priceAmountMicros == 0L }?.billingPeriod

    /**
     * Makes the same OfferResolver call that launchBillingFlow falls back to when there is no
     * trial.
     */
    fun getPrice(productDetails: ProductDetails): String? = OfferResolver.buildOffer(productDetails, null)?.price

    fun observeProductDetailMap(): LiveData<Map<String, ProductDetails>> = productDetails

    fun observePurchaseList(): LiveData<List<Purchase>> = purchases

    /**
     * Returns the same LiveData object, only retyped for callers that expect nullable elements.
     */
    @Suppress("UNCHECKED_CAST")
    fun livePurchases(): LiveData<List<Purchase?>?> = purchases as LiveData<List<Purchase?>?>

    fun hasPurchases(): Boolean = cache.purchases().isNotEmpty()

    /**
     * True only while the client is connected: false before onCreate and after onDestroy.
     */
    fun isConnected(): Boolean = client.isReady
}
