/*
 * Runs a paywall screen that offers a weekly and a yearly subscription, and leaves the product
 * ids, feature rows and result handling to subclasses. onCreate builds the views and wires the
 * listeners, then applies the saved plan choice and any product details already held in
 * PurchaseStore. A loading overlay stays up until details exist or the billing callback reports
 * ready or an error. Prices and trial length flow from ProductDetails into updatePrices, which
 * stores trialDays, and updatePlanUi reads that field with the checked radio to pick the trial
 * message and button label. A purchase starts from BillingCache details, and the screen marks
 * premium and finishes with RESULT_OK only once a purchase is seen.
 */
package com.lanbenix.billing.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.lanbenix.billing.ext.BillingExt
import androidx.activity.enableEdgeToEdge
import com.lanbenix.billing.ext.openPrivacyPolicy
import com.lanbenix.billing.ext.openTerms
import com.lanbenix.billing.ext.buildLinkText
import com.bumptech.glide.Glide
import databinding.ActivityNewYearlyPurchaseBinding
import premium.PremiumPreferences

abstract class NewYearlyPurchaseActivity : BaseBillingActivity() {

    /**
     * Lazy, so the first access inflates the layout once and every later view access, including
     * createContentView, shares that instance.
     */
    private val binding by lazy { ActivityNewYearlyPurchaseBinding.inflate(layoutInflater) }
    /**
     * Drives the loading overlay through observeLoading; set false once cached details exist or
     * when billing reports ready or an error.
     */
    private val loadingState: SingleLiveEvent<Boolean> = SingleLiveEvent()

    abstract fun onBillingReady()
    abstract fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    )

    abstract fun onBillingError(responseCode: Int, debugMessage: String)
    abstract fun getSubscriptionIds(): List<String>
    abstract fun getInAppIds(): List<String>
    /**
     * Returned ids must match keys of the ProductDetails map and of BillingCache, because prices
     * and purchases are looked up only by these two ids.
     */
    abstract fun getWeeklyProductId(): String
    abstract fun getYearlyProductId(): String
    abstract fun getPlanItems(): List<Feature>
    abstract fun isBannerEnabled(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        loadingState.value = true

        setupContent()
        setupListeners()
        observeLoading()
        // The key holds whether the yearly radio was checked, as written in onSaveInstanceState;
        // on first launch there is no bundle, so yearly is chosen.
        val isYearly = savedInstanceState?.getBoolean(PURCHASE_IS_WEEKLY_KEY) ?: true
        binding.rbYearly.isChecked = isYearly
        // trialDays is still 0 here, so the button shows the subscribe label until updatePrices
        // recomputes it.
        updatePlanUi()

        // Details saved by an earlier updatePrices let the screen show prices at once and drop the
        // overlay; when empty, the overlay waits for onBillingReady or onBillingError.
        val cachedDetails = PurchaseStore.getProductDetails()
        if (cachedDetails.isEmpty()) {
            loadingState.value = true
        } else {
            loadingState.value = false
            updatePrices(cachedDetails)
        }
        // Starts whether or not isBannerEnabled is true; onResume and onPause use that flag only
        // to pause or resume animBanner.
        startBannerAnimation()
    }

    override fun onResume() {
        super.onResume()
        if (isBannerEnabled()) {
            binding.animBanner.resumeAnimation()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isBannerEnabled()) {
            binding.animBanner.pauseAnimation()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the yearly radio state under the key; onCreate reads it back as isYearly.
        outState.putBoolean(PURCHASE_IS_WEEKLY_KEY, binding.rbYearly.isChecked)
    }

    override fun createContentView(): View {
        return binding.root
    }

    private fun setupContent() {
        onCheck()

        val planFeatureAdapter = FeatureAdapter()
        planFeatureAdapter.setFeatures(getPlanItems())
        binding.rvFeatures.adapter = planFeatureAdapter
        binding.rvFeatures.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val typedValue = TypedValue()
        // With resolveRefs true, data holds the resolved color value used for the terms and
        // privacy spans.
        theme.resolveAttribute(R.attr.linkTextColor, typedValue, true)
        val linkColor = typedValue.data

        val termsText = getString(R.string.bl_terms)
        val privacyText = getString(R.string.bl_privacy_policy)
        // The two link words are inserted into the template, so buildLinkText can find them inside
        // fullText and attach the click handlers.
        val fullText = getString(R.string.bl_description_terms_privacy_policy, termsText, privacyText)

        binding.tvLegal.text = fullText.buildLinkText(
            termsText = termsText,
            privacyText = privacyText,
            linkColor = linkColor,
            onTermsClick = { openTerms() },
            onPrivacyClick = { openPrivacyPolicy() }
        )
        // Without a LinkMovementMethod the clickable spans would not receive taps.
        binding.tvLegal.movementMethod = LinkMovementMethod.getInstance()

        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    /**
     * Posting to ivBanner delays the Glide load until the view is attached, and the finishing or
     * destroyed check skips it because Glide rejects loads for a destroyed activity;
     * override(1000) asks Glide to decode at 1000 pixels.
     */
    override fun onCheck() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.bannerImage, typedValue, true)
        val resourceId = typedValue.resourceId

        binding.ivBanner.post {
            if (!isFinishing && !isDestroyed) {
                Glide.with(this)
                    .load(resourceId)
                    .override(1000)
                    .into(binding.ivBanner)
            }
        }
        // Giới hạn chiều rộng tvTitle = chiều rộng llPlanLeft - chiều rộng llPlanRight
        binding.tvTitle.maxWidth = binding.llPlanLeft.width - binding.llPlanRight.width
    }

    /**
     * While loading, the banner and button become INVISIBLE rather than GONE, so they keep their
     * space and the layout does not jump when loading ends.
     */
    private fun observeLoading() {
        loadingState.observe(this) { isLoading ->
            binding.llLoading.root.visibility = if (isLoading) View.VISIBLE else View.GONE
            binding.clBannerPurchase.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
            binding.btnPurchase.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * A null argument, such as a product missing from BillingCache, starts no billing flow.
     */
    private fun launchPurchase(productDetails: ProductDetails?) {
        productDetails?.let {
            launchBillingFlow(it, object : BillingManager.PurchaseListener {
                override fun onBillingFlowLaunched() {
                }

                override fun onPurchasesUpdated(
                    result: BillingResult,
                    purchases: List<Purchase>?
                ) {
                    // Only a detected purchase marks premium, forwards to the subclass and closes
                    // the screen; a cancelled or failed result leaves the screen open without
                    // calling the subclass.
                    if (isAnyProductPurchased()) {
                        PremiumPreferences.setPremium(this@NewYearlyPurchaseActivity, true)
                        this@NewYearlyPurchaseActivity.onPurchasesUpdated(result, purchases)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Nine evenly spaced keyframes over 1400 ms give 175 ms per step: the first four steps pulse
     * to 1.1 and back twice in 700 ms, and the last four hold at 1 for 700 ms before restarting.
     */
    private fun startBannerAnimation() {
        val scaleX = ObjectAnimator.ofFloat(
            binding.animBanner, "scaleX",
            1f, 1.1f, 1f, 1.1f, 1f, 1f, 1f, 1f, 1f
        ).apply {
            duration = 1400
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val scaleY = ObjectAnimator.ofFloat(
            binding.animBanner, "scaleY",
            1f, 1.1f, 1f, 1.1f, 1f, 1f, 1f, 1f, 1f
        ).apply {
            duration = 1400
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.start()
    }

    /**
     * Zero until updatePrices reads the yearly product's free trial; updatePlanUi and the button
     * label logic read it.
     */
    private var trialDays = 0

    private fun setupDefaultPrices() {
        val defaultWeekly = "$39.99"
        binding.tvWeeklyPrice.text = defaultWeekly
        binding.tvGuideYearly.text = getString(R.string.bl_weekly_price, defaultWeekly)
        binding.tvSub2Yearly.text = getString(R.string.bl_weekly_billed)

        val defaultYearly = "$9.99"
        trialDays = 3
        binding.swEnableFreeTrial.visibility = if (trialDays > 0) View.VISIBLE else View.GONE
        if (trialDays > 0) {
            binding.tvTrialDays.text = getString(R.string.bl_trial_days, trialDays)
            binding.tvGuideWeekly.text =
                getString(R.string.bl_then_price, defaultYearly, trialDays)
            binding.tvThen.visibility = View.VISIBLE
        } else {
            binding.tvTrialDays.text = getString(R.string.bl_no_trial)
            binding.tvGuideWeekly.text = getString(R.string.bl_then_price_no_trial, defaultYearly)
            binding.tvThen.visibility = View.GONE
        }

        binding.tvYearlyPrice.text = defaultYearly
        binding.tvSub2Weekly.text = getString(R.string.bl_yearly_price_note, defaultYearly)
        binding.tvMessageTrial.visibility =
            if (binding.rbYearly.isChecked && trialDays > 0) View.VISIBLE else View.INVISIBLE

        if (binding.rbYearly.isChecked && trialDays > 0) {
            binding.btnPurchase.text = getString(R.string.bl_start_trial)
        } else {
            binding.btnPurchase.text = getString(R.string.bl_subscribe_now)
        }
    }

    /**
     * Example: yearly checked and trialDays 3 gives a visible trial message and the start trial
     * label, while weekly checked gives the subscribe label whatever trialDays holds.
     */
    private fun updatePlanUi() = binding.run {
        val isYearly = rbYearly.isChecked
        val hasTrial = isYearly && trialDays > 0

        tvMessageTrial.visibility = if (hasTrial) View.VISIBLE else View.INVISIBLE

        if (hasTrial) {
            btnPurchase.text = getString(R.string.bl_start_trial)
        } else {
            btnPurchase.text = getString(R.string.bl_subscribe_now)
        }

        // The switch mirrors rbYearly; setting a CompoundButton to the value it already has fires
        // no change listener, so this does not loop back through the switch listener.
        swEnableFreeTrial.isChecked = rbYearly.isChecked
        // tvGuideWeekly and tvSub2Weekly carry the yearly price text set in updatePrices and show
        // for yearly, while tvGuideYearly and tvSub2Yearly carry the weekly price and show for
        // weekly.
        tvGuideWeekly.visibility = if (rbYearly.isChecked) View.VISIBLE else View.GONE
        tvSub2Weekly.visibility =  if (rbYearly.isChecked) View.VISIBLE else View.GONE

        tvGuideYearly.visibility = if(rbYearly.isChecked) View.GONE else View.VISIBLE
        tvSub2Yearly.visibility =  if(rbYearly.isChecked) View.GONE else View.VISIBLE
        // Insets are applied again after the visibility changes above alter the content.
        applyWindowInsets(root, binding.scrollView, binding.view)

    }

    private fun setupListeners() = binding.run {
        btnPurchase.setOnClickListener {
            // Weekly is chosen only when rbWeekly is checked; in every other case, including
            // neither checked, the yearly product is used.
            val productDetails = if (rbWeekly.isChecked)
                BillingCache.getInstance().getProductDetail(getWeeklyProductId())
            else
                BillingCache.getInstance().getProductDetail(getYearlyProductId())

            launchPurchase(productDetails)
        }

        // Going through the dispatcher lets registered back callbacks run before the default back
        // handling.
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Turning the switch on selects yearly and off selects weekly; the radio listeners then
        // refresh the plan UI.
        swEnableFreeTrial.setOnCheckedChangeListener { _, isChecked ->
            rbWeekly.isChecked = !isChecked
            rbYearly.isChecked = isChecked
        }

        // The radios are kept exclusive by these listeners, which act only when a button becomes
        // checked, so an uncheck triggers nothing.
        rbWeekly.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.rbYearly.isChecked = false
                updatePlanUi()
            }
        }
        rbYearly.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.rbWeekly.isChecked = false
                updatePlanUi()
            }
        }

        // Tapping a plan radio both selects it and starts the billing flow for that product right
        // away.
        rbWeekly.setOnClickListener {
            binding.rbYearly.isChecked = false
            val productDetails = BillingCache.getInstance().getProductDetail(getWeeklyProductId())
            launchPurchase(productDetails)
        }
        rbYearly.setOnClickListener {
            binding.rbWeekly.isChecked = false
            val productDetails = BillingCache.getInstance().getProductDetail(getYearlyProductId())
            launchPurchase(productDetails)
        }

        // Set after all listeners exist, so the yearly listener unchecks weekly and runs
        // updatePlanUi.
        rbYearly.isChecked = true
    }

    private fun updatePrices(productDetails: Map<String, ProductDetails>) {
        val weeklyDetails = productDetails[getWeeklyProductId()]
        // The weekly texts change only when the product has a subscription offer according to
        // BillingExt; otherwise the earlier text stays.
        if (weeklyDetails != null && BillingExt.getSubscriptionOffer(weeklyDetails) != null) {
            val weeklyPrice = getProductPrice(weeklyDetails)
            binding.tvWeeklyPrice.text = weeklyPrice
            binding.tvGuideYearly.text = getString(R.string.bl_weekly_price, weeklyPrice)
            binding.tvSub2Yearly.text = getString(R.string.bl_weekly_billed)
        }

        val yearlyDetails = productDetails[getYearlyProductId()]
        if (yearlyDetails != null) {
            val yearlyPrice = getProductPrice(yearlyDetails)
            // A result of 0 hides the switch and tvThen and switches to the no-trial strings.
            trialDays = getFreeTrialDays(yearlyDetails)

            binding.run {
                swEnableFreeTrial.visibility = if (trialDays > 0) View.VISIBLE else View.GONE
                if (trialDays > 0) {
                    tvTrialDays.text = getString(R.string.bl_trial_days, trialDays)
                    tvGuideWeekly.text =
                        getString(R.string.bl_then_price, yearlyPrice, trialDays)
                    binding.tvThen.visibility = View.VISIBLE
                } else {
                    tvTrialDays.text = getString(R.string.bl_no_trial)
                    tvGuideWeekly.text = getString(R.string.bl_then_price_no_trial, yearlyPrice)
                    binding.tvThen.visibility = View.GONE
                }
                tvYearlyPrice.text = yearlyPrice
                tvSub2Weekly.text = getString(R.string.bl_yearly_price_note, yearlyPrice)
                binding.tvMessageTrial.visibility =
                    if (binding.rbYearly.isChecked && trialDays > 0) View.VISIBLE else View.INVISIBLE
            }
        }

        // Kept outside the yearly block, so the label is refreshed even when the yearly product is
        // missing, using the last trialDays.
        if (binding.rbYearly.isChecked && trialDays > 0) {
            binding.btnPurchase.text = getString(R.string.bl_start_trial)
        } else {
            binding.btnPurchase.text = getString(R.string.bl_subscribe_now)
        }

        // Saving the map lets the next onCreate take the cached path and skip the loading overlay.
        PurchaseStore.updateProductDetails(productDetails)
    }

    /**
     * Bridges the base class billing callbacks to this screen's abstract members and loading
     * state.
     */
    override fun createBillingConfig(): BillingCallback {
        return object : BillingCallback {
            override fun getSubscriptionProductIds(): List<String> = this@NewYearlyPurchaseActivity.getSubscriptionIds()

            override fun getInAppProductIds(): List<String> = this@NewYearlyPurchaseActivity.getInAppIds()

            override fun observeBillingLifecycle() {
                // The billing manager follows this activity's lifecycle only when it is non-null.
                billingManager?.let { lifecycle.addObserver(it) }
            }

            override fun onPurchasesUpdated(purchases: List<Purchase>) {
            }

            override fun onBillingSetupFinished() {}

            /**
             * An existing purchase closes the screen without setting a result; otherwise each
             * product details emission reprices the screen, and a null LiveData adds no observer.
             * The subclass onBillingReady runs in both branches, even after finish.
             */
            override fun onBillingReady() {
                loadingState.value = false
                if (isAnyProductPurchased()) {
                    finish()
                } else {
                    observeProductDetails()?.observe(this@NewYearlyPurchaseActivity) { details ->
                        updatePrices(details)
                    }
                }
                this@NewYearlyPurchaseActivity.onBillingReady()
            }

            override fun onBillingError(
                responseCode: Int,
                debugMessage: String
            ) {
                // Hiding the overlay on error keeps the screen usable, showing whatever prices
                // were already set.
                loadingState.value = false
                this@NewYearlyPurchaseActivity.onBillingError(responseCode, debugMessage)
            }

            override fun onBillingServiceDisconnected() {
            }
        }
    }

    companion object {
        /**
         * Bundle key for the yearly radio state used by onSaveInstanceState and onCreate.
         */
        const val PURCHASE_IS_WEEKLY_KEY = "purchase_is_weekly"
    }

}
