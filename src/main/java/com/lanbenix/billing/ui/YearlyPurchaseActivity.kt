/*
 * Shows a paywall offering a yearly and a weekly subscription, with the product IDs, feature list
 * and outcome handling supplied by subclasses. onCreate builds the views, restores the selected
 * plan, and either shows cached prices from PurchaseStore or keeps a loading overlay up until the
 * billing callback reports ready. Live product details then flow into updatePrices, which writes
 * the plan texts, records trialDays and stores the map back into PurchaseStore. The plan radio
 * group, the free-trial switch and updateTrialState keep each other in sync. Purchases go through
 * launchBillingFlow and close the screen with RESULT_OK once any product is owned.
 */
package com.lanbenix.billing.ui

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.lanbenix.billing.BillingCache
import com.lanbenix.billing.PurchaseStore
import com.lanbenix.billing.R
import com.lanbenix.billing.SingleLiveEvent
import com.lanbenix.billing.base.BaseBillingActivity
import com.lanbenix.billing.billing.BillingCallback
import com.lanbenix.billing.billing.BillingManager
import com.lanbenix.billing.ext.buildLinkText
import com.lanbenix.billing.ext.getPriceAmountAndCurrency
import com.lanbenix.billing.ext.getPriceTrialWithFormat
import com.lanbenix.billing.ext.getPriceWithDecimalFormat
import androidx.activity.enableEdgeToEdge
import com.lanbenix.billing.ext.openPrivacyPolicy
import com.lanbenix.billing.ext.openTerms
import com.bumptech.glide.Glide
import databinding.ActivityYearlyPurchaseBinding
import premium.PremiumPreferences

/**
 * {@code YearlyPurchaseActivity} is an abstract base class for screens that display a yearly and a weekly subscription product.
 *
 * Subclasses should extend this class and provide the product IDs and features.
 */
abstract class YearlyPurchaseActivity : BaseBillingActivity() {
    companion object {
        /**
         * Bundle key under which the weekly-plan selection survives activity recreation.
         */
        const val PURCHASE_IS_WEEKLY = "purchase_is_weekly"
    }

    /**
     * Inflated on first access; createContentView hands its root to the base class, so every view
     * reference below points into that same hierarchy.
     */
    private val binding by lazy {
        ActivityYearlyPurchaseBinding.inflate(layoutInflater)
    }
    /**
     * Drives the loading overlay through observeLoading; it is true while no product prices are
     * available to show.
     */
    private val loadingState = SingleLiveEvent<Boolean>()
    /**
     * Free-trial length of the weekly product in days, 0 until updatePrices reads one; every trial
     * label and visibility check compares it with 0.
     */
    private var trialDays = 0

    abstract fun shouldAnimate(): Boolean

    abstract fun getYearlyProductId(): String

    abstract fun getWeeklyProductId(): String

    abstract fun getFeatures(): List<Feature>

    abstract fun onPurchaseCompleted(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    )

    abstract fun onPurchaseFailed(responseCode: Int, debugMessage: String)

    abstract fun getProductIds(): List<String>

    abstract fun getInAppIds(): List<String>

    abstract fun onBillingReady()

    /**
     * Routes billing events to this screen: product lists come from the subclass, errors and
     * readiness clear the loading state, and the other events are ignored.
     */
    override fun createBillingConfig(): BillingCallback {
        return object : BillingCallback {
            override fun getSubscriptionProductIds(): List<String> {
                return this@YearlyPurchaseActivity.getProductIds()
            }

            override fun getInAppProductIds(): List<String> {
                return this@YearlyPurchaseActivity.getInAppIds()
            }

            /**
             * Registers the billing manager as a lifecycle observer only when the base class has
             * created one.
             */
            override fun observeBillingLifecycle() {
                billingManager?.let {
                    lifecycle.addObserver(it)
                }
            }

            override fun onBillingSetupFinished() {
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
            }

            /**
             * Loading is cleared first so the screen is usable again before the subclass reacts to
             * the error code.
             */
            override fun onBillingError(responseCode: Int, debugMessage: String) {
                loadingState.value = false
                this@YearlyPurchaseActivity.onPurchaseFailed(responseCode, debugMessage)
            }

            override fun onBillingServiceDisconnected() {
            }

            /**
             * If the user already owns a product the screen closes; otherwise it subscribes to
             * product details so prices refresh whenever they arrive. The subclass hook runs in
             * both cases.
             */
            override fun onBillingReady() {
                loadingState.value = false
                if (isAnyProductPurchased()) {
                    finish()
                } else {
                    observeProductDetails()?.observe(this@YearlyPurchaseActivity) { map ->
                        updatePrices(map)
                    }
                }
                this@YearlyPurchaseActivity.onBillingReady()
            }
        }
    }

    override fun createContentView(): View {
        return binding.root
    }

    /**
     * The banner drawable comes from the blBannerImage theme attribute and loads in a posted
     * runnable. The title is capped to the banner container width minus the icon width, using the
     * widths at the time of the call.
     */
    override fun onCheck() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.blBannerImage, typedValue, true)
        binding.imgBanner.post { loadBannerImage(typedValue) }

        binding.tvTitle.maxWidth = binding.llBannerContainer.width - binding.ivIcon.width
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        loadingState.value = true
        setupViews()
        setupClickListeners()
        observeLoading()

        // Restore the plan selection (weekly by default)
        binding.rbWeekly.isChecked = savedInstanceState?.getBoolean(PURCHASE_IS_WEEKLY) ?: true
        // trialDays is still 0 here on a fresh instance, so the trial message stays hidden and the
        // button shows bl_purchase until updatePrices finds a trial.
        updateTrialState()

        // Details cached from an earlier visit render at once; otherwise the overlay stays until
        // onBillingReady clears it.
        if (PurchaseStore.getProductDetails().isEmpty()) {
            loadingState.value = true
        } else {
            loadingState.value = false
            updatePrices(PurchaseStore.getProductDetails())
        }
    }

    override fun onPause() {
        super.onPause()
        // The animation is paused and resumed only for subclasses that opt in through
        // shouldAnimate.
        if (shouldAnimate()) {
            binding.animationView.pauseAnimation()
        }
    }

    override fun onResume() {
        super.onResume()
        if (shouldAnimate()) {
            binding.animationView.resumeAnimation()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save current plan selection so UI restores correctly
        outState.putBoolean(PURCHASE_IS_WEEKLY, binding.rbWeekly.isChecked)
    }

    /**
     * Runs before the click listeners and the plan restore, so the feature list, terms text and
     * insets are in place first.
     */
    private fun setupViews() {
        onCheck()

        // RecyclerView - display features
        binding.rvFeatures.adapter = FeatureAdapter().apply {
            setFeatures(getFeatures())
        }
        binding.rvFeatures.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // TextView - Terms of Use
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.blLinkColor, typedValue, true)

        val msg =
            getString(R.string.bl_terms_privacy_message, getString(R.string.bl_terms), getString(R.string.bl_privacy_policy))
        // buildLinkText makes the terms and privacy substrings of the message tappable in the
        // theme's link colour, with each opening its page.
        binding.tvTerms.text =
            msg.buildLinkText(
                getString(R.string.bl_terms),
                getString(R.string.bl_privacy_policy),
                typedValue.data,
                {
                    openTerms()
                },
                {
                    openPrivacyPolicy()
                }
            )

        // Without LinkMovementMethod, taps on the link spans would not reach their click handlers.
        binding.tvTerms.movementMethod = LinkMovementMethod.getInstance()

        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    private fun observeLoading() {
        loadingState.observe(this) { isLoading ->
            binding.llLoading.root.isVisible = isLoading
            // isInvisible keeps the banner and button laid out while hidden, so the page does not
            // jump when loading ends.
            binding.clBannerPurchase.isInvisible = isLoading
            binding.btnPurchase.isInvisible = isLoading
        }
    }

    private fun setupClickListeners() {
        // Radio buttons - purchase the tapped plan
        binding.rbYearly.setOnClickListener {
            val productDetail = BillingCache.getInstance().getProductDetail(getYearlyProductId()) ?: return@setOnClickListener
            purchase(productDetail)
        }
        binding.rbWeekly.setOnClickListener {
            val productDetail = BillingCache.getInstance().getProductDetail(getWeeklyProductId()) ?: return@setOnClickListener
            purchase(productDetail)
        }

        binding.btnPurchase
            .setOnClickListener {
                // The purchase button buys whichever plan is checked; with neither checked it
                // falls through to the weekly product.
                val productDetail = if (binding.rbYearly.isChecked) {
                    val key = getYearlyProductId()
                    BillingCache.getInstance().getProductDetail(key) ?: return@setOnClickListener
                } else {
                    val key = getWeeklyProductId()
                    BillingCache.getInstance().getProductDetail(key) ?: return@setOnClickListener
                }

                purchase(productDetail)
            }

        binding.btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Free trial switch selects the weekly plan when on and the yearly plan when off
        binding.swEnableFreeTrial.setOnCheckedChangeListener { _, isChecked ->
            binding.rbYearly.isChecked = !isChecked
            binding.rbWeekly.isChecked = isChecked
        }

        // Plan change listener — update trial UI + button text when user changes plan
        binding.rgPlan.setOnCheckedChangeListener { _, _ ->
            updateTrialState()
        }
    }

    /**
     * Derives all plan-dependent UI from the weekly radio state and trialDays. For example, with
     * weekly checked and trialDays 3, the trial message shows and the button reads
     * bl_purchase_trial; with yearly checked it reads bl_purchase.
     */
    private fun updateTrialState() {
        // Show trial message only when weekly plan selected and weekly has free trial
        val isTrialActive = binding.rbWeekly.isChecked && trialDays > 0
        binding.tvMessageTrial.isInvisible = !isTrialActive

        binding.btnPurchase.text = if (isTrialActive) {
            getString(R.string.bl_purchase_trial)
        } else {
            getString(R.string.bl_purchase)
        }

        // Update swEnableFreeTrial reflect weekly selection
        val weeklySelected = binding.rbWeekly.isChecked
        // setChecked notifies only on a real change, so when the switch already matches, its
        // listener stays silent and the switch, radio and update cycle ends here.
        binding.swEnableFreeTrial.isChecked = weeklySelected

        // Show/hide the plan-specific texts
        binding.tvGuideWeekly.isVisible = weeklySelected
        binding.tvSub2Weekly.isVisible = weeklySelected

        binding.tvGuideYearly.isVisible = !weeklySelected
        binding.tvSub2Yearly.isVisible = weeklySelected.not()

        // Insets are reapplied because the plan texts just changed visibility.
        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    /**
     * A null product or a cancelled flow leaves the screen unchanged.
     */
    private fun purchase(productDetails: ProductDetails?) {
        productDetails?.let {
            launchBillingFlow(it, object : BillingManager.PurchaseListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
                    // The screen reacts only once the base class reports an owned product; then it
                    // records premium status, notifies the subclass and closes.
                    if (isAnyProductPurchased()) {
                        PremiumPreferences.setPremium(this@YearlyPurchaseActivity, true)
                        onPurchaseCompleted(billingResult, purchases)
                        // setResult comes before finish so the caller receives RESULT_OK.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onPurchaseCancelled() {
                }
            })
        }
    }

    /**
     * Updates only the plans present in the map; a missing ID leaves that plan's labels and
     * trialDays as they were.
     */
    private fun updatePrices(productDetailsMap: Map<String, ProductDetails>) {
        productDetailsMap[getYearlyProductId()]?.let { productYearDetail ->
            productYearDetail.getPriceAmountAndCurrency()?.let {
                val productPrice = getProductPrice(productYearDetail)
                binding.rbYearly.text = getPriceWithDecimalFormat(productPrice, it)
                binding.tvGuideYearly.text = getString(R.string.bl_guide_yearly, productPrice)
                binding.tvSub2Yearly.text = getString(R.string.bl_sub2_yearly)
            }
        }
        productDetailsMap[getWeeklyProductId()]?.let { productWeekDetail ->
            getProductPrice(productWeekDetail).let {
                // A weekly product with a 3-day trial shows the switch, the trial-formatted price
                // label and the bl_guide_weekly_trial guide; with 0 days the switch is hidden and
                // the plain weekly formats are used.
                trialDays = getFreeTrialDays(productWeekDetail)
                binding.swEnableFreeTrial.isVisible = trialDays > 0

                binding.rbWeekly.text = if (trialDays > 0) {
                    getPriceTrialWithFormat(it, trialDays)
                } else {
                    String.format(getString(R.string.bl_label_price_weekly), it)
                }
                binding.tvGuideWeekly.text = if (trialDays > 0) {
                    getString(R.string.bl_guide_weekly_trial, it, trialDays)
                } else {
                    getString(R.string.bl_guide_weekly, it)
                }
                binding.tvSub2Weekly.text = getString(R.string.bl_sub2_weekly, it)

                val isTrialActive = binding.rbWeekly.isChecked && trialDays > 0
                binding.tvMessageTrial.isInvisible = !isTrialActive
            }
        }

        // Recomputed after both blocks so the label reflects the final trialDays, even when the
        // weekly product was absent.
        binding.btnPurchase.text = if (binding.rbWeekly.isChecked && trialDays > 0) {
            getString(R.string.bl_purchase_trial)
        } else {
            getString(R.string.bl_purchase)
        }

        // Caching the map lets the next onCreate show prices without waiting for billing.
        PurchaseStore.updateProductDetails(productDetailsMap)
    }

    // Fills the plans with fixed placeholder prices
    private fun setupPrices() {
        val defaultPriceCurrency = Pair(39000000L, "USD")
        binding.rbYearly.text = getPriceWithDecimalFormat("\$39.99", defaultPriceCurrency)
        binding.tvGuideYearly.text = getString(R.string.bl_guide_yearly, "\$39.99")
        binding.tvSub2Yearly.text = getString(R.string.bl_sub2_yearly)

        trialDays = 3
        binding.swEnableFreeTrial.isVisible = trialDays > 0

        if (trialDays > 0) {
            binding.rbWeekly.text = getPriceTrialWithFormat("\$9.99", trialDays)
            binding.tvGuideWeekly.text = getString(R.string.bl_guide_weekly_trial, "\$9.99", trialDays)
        } else {
            binding.rbWeekly.text = String.format(getString(R.string.bl_label_price_weekly), "\$9.99")
            binding.tvGuideWeekly.text = getString(R.string.bl_guide_weekly, "\$9.99")
        }
        binding.tvSub2Weekly.text = getString(R.string.bl_sub2_weekly, "\$9.99")

        val isTrialActive = binding.rbWeekly.isChecked && trialDays > 0
        binding.tvMessageTrial.isInvisible = !isTrialActive

        binding.btnPurchase.text = if (binding.rbWeekly.isChecked && trialDays > 0) {
            getString(R.string.bl_purchase_trial)
        } else {
            getString(R.string.bl_purchase)
        }
    }

    /**
     * Load the banner image
     * Use Glide library
     */
    private fun loadBannerImage(typedValue: TypedValue) {
        // The load runs from a posted runnable, which can fire after the activity starts
        // finishing, and Glide rejects loads for a destroyed activity.
        if (!isFinishing && !isDestroyed) {
            Glide.with(this)
                .load(typedValue.resourceId)
                .override(1000)
                .into(binding.imgBanner)
        }
    }
}
