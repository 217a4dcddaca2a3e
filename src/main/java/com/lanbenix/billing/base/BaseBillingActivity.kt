/*
 * Base activity for billing screens: it builds its content view and a BillingManager in onCreate,
 * then offers thin protected wrappers to launch purchase flows, query products, read prices and
 * trial lengths, and check purchase state. Most wrappers go through the nullable billingManager
 * and fall back to null, false or "Unavailable" when it is missing. Purchase updates flow from
 * purchaseUpdates() into processPurchases() on the main thread through two RxJava observers.
 * applyWindowInsets fits the layout to the system bars by orientation and, after every insets
 * pass, schedules a debounced onCheck() hook for subclasses.
 */
package com.lanbenix.billing.base

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.lanbenix.billing.BillingCache
import com.lanbenix.billing.billing.BillingCallback
import com.lanbenix.billing.billing.BillingManager
import com.lanbenix.billing.ext.TrialDaysParser
import com.lanbenix.billing.model.PurchaseRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.observers.DisposableCompletableObserver
import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers

abstract class BaseBillingActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BaseBillingActivity"
        /**
         * Debounce window for onCheck(): if two insets changes arrive 40 ms apart, the second
         * cancels the first runnable, so onCheck runs once, 100 ms after the second.
         */
        const val DELAY_MS = 100L
    }

    protected val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last scheduled check so that scheduleCheck and onDestroy can cancel it.
     */
    protected var pendingRunnable: Runnable? = null

    protected var billingManager: BillingManager? = null
    /**
     * Runs on the main thread after insets settle, and not once the activity is finishing or
     * destroyed; it is empty by default.
     */
    protected open fun onCheck() {

    }

    protected abstract fun createBillingConfig(): BillingCallback

    protected abstract fun createContentView(): View

    // Debounces onCheck() so that it runs once after the latest insets change.
    private fun scheduleCheck() {
        pendingRunnable?.let { handler.removeCallbacks(it) }

        val runnable = Runnable {
            // Covers the delayed post firing while the activity is already closing but before
            // onDestroy has removed it.
            if (!isFinishing && !isDestroyed) {
                onCheck()
            }
        }
        pendingRunnable = runnable
        handler.postDelayed(runnable, DELAY_MS)
    }

    protected fun setImmersiveMode(lightStatusBar: Boolean) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This assignment replaces any flags set earlier instead of or-ing them in, so the light
        // status bar flag must be added after it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        if (lightStatusBar) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Launches the billing flow for a given [ProductDetails] and [BillingManager.PurchaseListener].
     *
     * @param productDetail The product details of the item to be purchased.
     * @param purchaseListener The listener for the purchase events.
     */
    protected fun launchBillingFlow(
        productDetail: ProductDetails?,
        purchaseListener: BillingManager.PurchaseListener?
    ) {
        billingManager?.launchBillingFlow(productDetail!!, purchaseListener)
    }

    /**
     * Launches the billing flow for a given product and specific offer details.
     *
     * @param productDetail The product details of the item to be purchased.
     * @param offerToken The token for the offer to be applied to the purchase.
     * @param purchaseListener The listener for the purchase events.
     */
    protected fun launchOfferFlow(
        productDetail: ProductDetails?,
        offerToken: String?,
        purchaseListener: BillingManager.PurchaseListener?
    ) {
        if (productDetail == null) return
        billingManager?.launchOfferFlow(productDetail, offerToken, purchaseListener)
    }

    protected fun launchPurchaseRequest(
        request: PurchaseRequest?,
        purchaseListener: BillingManager.PurchaseListener?
    ) {
        // A null request does nothing; otherwise the request's product and offer token take the
        // same launchOfferFlow path as launchOfferFlow.
        if (request == null) return
        billingManager?.launchOfferFlow(
            request.productDetails,
            request.offerToken,
            purchaseListener
        )
    }

    protected fun getFreeTrialDays(productDetail: ProductDetails?): Int {
        // With no product detail or no billingManager, null is passed to TrialDaysParser.parse,
        // which decides the day count for that case.
        val rawTrial = if (productDetail != null) {
            billingManager?.getTrialInfo(productDetail)
        } else null

        return TrialDaysParser.parse(rawTrial)
    }

    protected fun getFreeTrialDaysById(productId: String): Int {
        // Looks up the detail by id in BillingCache, so it only finds products already stored
        // there.
        val productDetail = BillingCache.getInstance().getProductDetail(productId)
        val rawTrial = if (productDetail != null) {
            billingManager?.getTrialInfo(productDetail)
        } else null

        return TrialDaysParser.parse(rawTrial)
    }

    protected fun getProductPrice(productDetail: ProductDetails?): String {
        if (productDetail == null) return "Unavailable"

        // One-time products take the formatted price straight from their one-time offer, and other
        // types such as subscriptions defer to billingManager.getPrice. A missing detail, offer
        // details, manager or price yields the string "Unavailable".
        return if (productDetail.productType == BillingClient.ProductType.INAPP) {
            productDetail.oneTimePurchaseOfferDetails?.formattedPrice ?: "Unavailable"
        } else {
            billingManager?.getPrice(productDetail) ?: "Unavailable"
        }
    }

    /**
     * Queries the product details for the given product ID and type.
     *
     * @param productId The unique identifier of the product.
     * @param productType The type of product (e.g., one-time purchase, subscription).
     */
    protected fun queryProductDetail(
        productId: String,
        productType: String
    ): Single<ProductDetails>? {
        return billingManager?.queryProductDetail(productId, productType)
    }

    /**
     * Queries the product details for the given product IDs and type.
     *
     * @param productIds The unique identifiers of the products.
     * @param productType The type of product (e.g., one-time purchase, subscription).
     */
    protected fun queryProductDetailList(
        productIds: List<String>,
        productType: String
    ): Single<List<ProductDetails>>? {
        return billingManager?.queryProductDetailList(productIds, productType)
    }

    @SuppressLint("AutoDispose")
    protected fun observePurchases() {
        // Work is subscribed on the io scheduler and results are observed on the main thread, so
        // PurchasesObserver calls processPurchases on the main thread.
        billingManager?.purchaseUpdates()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(PurchasesObserver())
    }

    protected fun processPurchases(purchases: List<Purchase>?) {
        // Nothing is processed for a null list or before billingManager exists.
        if (purchases != null && billingManager != null) {
            billingManager?.processPurchases(purchases)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(ProcessObserver())
        }
    }

    /**
     * Initiates the process of restoring previous purchases.
     */
    protected fun restorePurchases() {
        billingManager?.restorePurchases()
    }

    /**
     * Returns a LiveData object containing a map of product details, keyed by product ID.
     */
    protected fun observeProductDetails(): LiveData<Map<String, ProductDetails>>? {
        return billingManager?.observeProductDetailMap()
    }

    /**
     * Returns a LiveData object containing a list of purchases.
     */
    protected fun observePurchaseList(): LiveData<List<Purchase>>? {
        return billingManager?.observePurchaseList()
    }

    /**
     * Returns a LiveData object containing a list of purchases.
     */
    protected val purchaseStream: LiveData<List<Purchase?>?>?
        get() = billingManager?.livePurchases()

    protected fun isPurchased(): Boolean {
        return billingManager?.hasPurchases() == true
    }

    protected fun isAnyProductPurchased(): Boolean {
        // Joins the callback's purchased and restored ids and returns true when BillingCache holds
        // a purchase for any of them. For example, purchased [a] plus restored [b] gives true if a
        // cached purchase lists b. The result is false when there is no manager or callback.
        return billingManager?.callback?.let {
            (it.getPurchasedIds() + it.getRestoredIds())
                .any { productId -> BillingCache.getInstance().hasPurchase(productId) }
        } ?: false
    }

    protected fun isConnected(): Boolean = billingManager?.isConnected() == true

    protected fun applyWindowInsets(
        rootView: View,
        scrollView: View?,
        view: View
    ) {
        // Portrait sets only the scroll view's bottom margin; other orientations give the root a
        // margin on all four sides equal to the system bar insets.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                scrollView?.let {
                    // The scroll view must use MarginLayoutParams, or this cast throws; its bottom
                    // margin becomes the bottom system bar inset.
                    it.layoutParams =
                        (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                            bottomMargin = bars.bottom
                        }
                }

                scrollView?.let { scrollViewInstance ->
                    scrollViewInstance.post {
                        if (scrollViewInstance.height > 0) {
                            view.layoutParams =
                                (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                                    height = scrollViewInstance.height
                                }
                        }
                    }
                }

                scheduleCheck()
                // Returning CONSUMED stops these insets from being dispatched on to child views.
                WindowInsetsCompat.CONSUMED
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                rootView.layoutParams =
                    (rootView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = bars.top
                        bottomMargin = bars.bottom
                        leftMargin = bars.left
                        rightMargin = bars.right
                    }

                scheduleCheck()
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content is set before the manager is built, so the subclass's views exist when
        // billing starts.
        setContentView(createContentView())

        billingManager = BillingManager(this, application).apply {
            // The callback is attached before startConnection runs, since the connection is
            // started through that same callback.
            setCallback(createBillingConfig())
        }
        billingManager?.callback?.startConnection()
    }

    override fun onDestroy() {
        // Cancels any pending check so that onCheck cannot run after destruction.
        pendingRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroy()
    }

    /** Hands each purchase update on to processPurchases(). */
    private inner class PurchasesObserver : DisposableObserver<List<Purchase>>() {
        override fun onNext(purchases: List<Purchase>) = processPurchases(purchases)
        /**
         * Errors and completion are ignored, and once either arrives, no further updates reach
         * processPurchases.
         */
        override fun onError(e: Throwable) {}
        override fun onComplete() {}
    }

    /**
     * Waits for processing to finish, and both of its outcomes are ignored.
     */
    private class ProcessObserver : DisposableCompletableObserver() {
        override fun onComplete() {}
        override fun onError(e: Throwable) {}
    }
}
