/*
 * Provides an abstract paywall screen for one product: subclasses supply the product ids, feature
 * list, product id to sell and result callbacks. On creation a loading overlay is shown and
 * content and listeners are set up. Details cached in PurchaseStore are rendered at once;
 * otherwise the callbacks from createBillingConfig clear the overlay and observe details once
 * billing is ready or fails. Details go through handlePurchaseDetails into the price labels and
 * back into PurchaseStore. The buy button launches the billing flow, and a detected purchase marks
 * premium, notifies the subclass and finishes with RESULT_OK.
 */
package com.lanbenix.billing.ui

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.lanbenix.billing.BillingCache
import com.lanbenix.billing.PurchaseStore
import com.lanbenix.billing.R
import com.lanbenix.billing.SingleLiveEvent
import com.lanbenix.billing.base.BaseBillingActivity
import com.lanbenix.billing.billing.BillingCallback
import com.lanbenix.billing.billing.BillingManager
import com.lanbenix.billing.ext.buildLinkText
import com.lanbenix.billing.ext.openPrivacyPolicy
import com.lanbenix.billing.ext.openTerms
import androidx.activity.enableEdgeToEdge
import com.bumptech.glide.Glide
import databinding.ActivityWeeklyPurchaseBinding
import premium.PremiumPreferences

abstract class WeeklyPurchaseActivity : BaseBillingActivity() {
    private val binding by lazy { ActivityWeeklyPurchaseBinding.inflate(layoutInflater) }
    /**
     * True shows the llLoading overlay and false hides it, through observeLoading; cached details,
     * billing ready or billing error set it false.
     */
    private val loadingState = SingleLiveEvent<Boolean>()

    abstract fun getSkus(): List<String>
    abstract fun getSubscriptionSkus(): List<String>

    abstract fun getFeatures(): List<Feature>

    abstract fun getProductId(): String

    abstract fun onPurchased(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    )

    abstract fun onBillingError(responseCode: Int, message: String)

    abstract fun onBillingReady()

    override fun createContentView(): View = binding.root

    /**
     * Resolves the theme's background image attribute and loads it with Glide after a post to the
     * view, skipping the load once the activity is finishing or destroyed, since Glide refuses
     * loads for a destroyed activity.
     */
    override fun onCheck() {

        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.bl_background_image, typedValue, true)
        binding.ivBackground.post {
            if (!isFinishing && !isDestroyed) {
                Glide.with(this).load(typedValue.resourceId).override(1000).into(binding.ivBackground)
            }
        }

        binding.tvTitle.maxWidth = binding.llContainer.width - binding.ivBadge.width

    }

    override fun onCreate(bundle: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(bundle)
        loadingState.value = true
        setupContent()
        setupClickListeners()
        observeLoading()
        // Details cached by PurchaseStore are rendered at once; when none are cached,
        // onBillingReady or onBillingError later clears the spinner.
        val productDetails = PurchaseStore.getProductDetails()
        if (productDetails.isEmpty()) {
            loadingState.value = true
        } else {
            loadingState.value = false
            handlePurchaseDetails(productDetails)
        }
    }

    private fun setupContent() {
        onCheck()
        with(binding.rvFeatures) {
            adapter = FeatureAdapter().apply {
                setFeatures(getFeatures())
            }
            layoutManager = LinearLayoutManager(this@WeeklyPurchaseActivity, LinearLayoutManager.VERTICAL, false)
        }
        // With resolveRefs true, data holds the resolved color value of bl_link_color.
        val linkColor = TypedValue().let {
            theme.resolveAttribute(R.attr.bl_link_color, it, true)
            it.data
        }
        val terms = getString(R.string.bl_terms)
        val privacy = getString(R.string.bl_privacy_policy)
        val text = getString(R.string.bl_description_terms_policy, terms, privacy)
        // buildLinkText receives both substrings, the color and one click action for each, so
        // terms and privacy open different pages.
        binding.tvTermsPrivacy.text = text.buildLinkText(
            terms,
            privacy,
            linkColor,
            { openTerms() },
            { openPrivacyPolicy() })
        // Clickable spans in a TextView only receive taps when LinkMovementMethod is set.
        binding.tvTermsPrivacy.movementMethod = LinkMovementMethod.getInstance()
        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    private fun setupClickListeners() {
        with(binding) {
            btnBuy.setOnClickListener {
                // A null lookup from BillingCache makes startPurchase do nothing, so the button
                // has no effect until details are cached.
                startPurchase(BillingCache.getInstance().getProductDetail(getProductId()))
            }
            btnClose.setOnClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    private fun observeLoading() {
        loadingState.observe(this) { isLoading ->
            binding.llLoading.root.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Labels change only when the map holds getProductId(); a map without that key still replaces
     * the stored details, leaving the old labels in place.
     */
    private fun handlePurchaseDetails(productDetails: Map<String, ProductDetails>) {
        productDetails[getProductId()]?.let { productDetail ->
            updatePriceLabels(
                price = getProductPrice(productDetail),
                freeTrialDays = getFreeTrialDays(productDetail)
            )
        }
        PurchaseStore.updateProductDetails(productDetails)
    }
    private fun startPurchase(productDetails: ProductDetails?) {
        productDetails?.let {
            launchBillingFlow(it, object : BillingManager.PurchaseListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
                    // Success is judged by isAnyProductPurchased rather than by the purchases
                    // argument; when it is false, as after a failed flow, the screen stays open.
                    if (isAnyProductPurchased()) {
                        PremiumPreferences.setPremium(this@WeeklyPurchaseActivity, true)
                        onPurchased(billingResult, purchases)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                override fun onPurchaseCancelled() {}
            })
        }
    }

    private fun updatePriceLabels(
        price: String,
        freeTrialDays: Int
    ) {
        with(binding) {
            // For example, freeTrialDays 3 selects the trial strings formatted with price and 3,
            // while 0 or a negative value selects the plain strings.
            if (freeTrialDays > 0) {
                tvPrice.text = getString(R.string.bl_price_with_trial, price, freeTrialDays)
                btnBuy.text = getString(R.string.bl_buy_with_trial)
                tvPriceDetail.text = getString(R.string.bl_price_detail_with_trial, price, freeTrialDays)
            } else {
                tvPrice.text = getString(R.string.bl_price, price)
                btnBuy.text = getString(R.string.bl_buy)
                tvPriceDetail.text = getString(R.string.bl_price_detail, price)
            }
            tvDescription.text = getString(R.string.bl_price_description, price)
            // Insets are applied again after the label text changes.
            applyWindowInsets(root, scrollView, view)
        }
    }

    // Fills the price labels with a fixed sample price.
    private fun testUi(freeTrialDays: Int = 0) {
        // Fills the labels with a fixed sample price without billing data; defaulting
        // freeTrialDays to 0 selects the non-trial layout.
        updatePriceLabels("$3.99", freeTrialDays)
    }

    override fun createBillingConfig(): BillingCallback {
        return object : BillingCallback {
            override fun getInAppProductIds(): List<String> = this@WeeklyPurchaseActivity.getSkus()
            override fun getSubscriptionProductIds(): List<String> = this@WeeklyPurchaseActivity.getSubscriptionSkus()
            override fun onBillingSetupFinished() {
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
            }

            override fun observeBillingLifecycle() {
                // Adds billingManager as a lifecycle observer only when it is non-null.
                billingManager?.let { lifecycle.addObserver(it) }

            }

            override fun onBillingServiceDisconnected() {
            }

            /**
             * Clears the overlay before forwarding, so a failed connection never leaves the
             * spinner showing.
             */
            override fun onBillingError(responseCode: Int, message: String) {
                loadingState.value = false
                this@WeeklyPurchaseActivity.onBillingError(responseCode, message)
            }

            override fun onBillingReady() {
                loadingState.value = false
                // An existing purchase closes the screen without setting a result; otherwise each
                // emitted details map re-renders the labels.
                if (isAnyProductPurchased()) {
                    // If the product is purchased, finish the activity
                    finish()
                } else {
                    // If not purchased, observe the product details
                    observeProductDetails()?.observe(this@WeeklyPurchaseActivity) { details ->
                        handlePurchaseDetails(details)
                    }
                }
                // Runs after either branch, so the subclass hook is called even when finish() was
                // just requested.
                this@WeeklyPurchaseActivity.onBillingReady()
            }


        }
    }
}
