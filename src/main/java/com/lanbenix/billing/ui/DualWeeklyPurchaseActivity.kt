package com.lanbenix.billing.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.MetricAffectingSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.text.BidiFormatter
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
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
import androidx.activity.enableEdgeToEdge
import com.lanbenix.billing.ext.openPrivacyPolicy
import com.lanbenix.billing.ext.openTerms
import com.lanbenix.billing.model.OfferResolver
import com.lanbenix.billing.model.PlanKind
import com.lanbenix.billing.model.PurchaseRequest
import com.lanbenix.billing.remoteconfig.RemoteConfigHelper
import com.bumptech.glide.Glide
import databinding.DualWeeklyBinding
import kotlin.math.max
import premium.PremiumPreferences

/**
 * Abstract purchase paywall for apps with two weekly subscription plans:
 * a direct-pay plan and a trial plan. Exactly one plan is selected
 * at a time; the free-trial switch is shown only when both weekly plans
 * loaded and the trial offer is eligible.
 *
 * @see BaseBillingActivity
 * @see PurchaseRequest
 * @see OfferResolver
 */
abstract class DualWeeklyPurchaseActivity : BaseBillingActivity() {

    companion object {

        private const val SELECTED_PLAN_KEY = "bl_selected_plan"
        private const val USER_HAS_CHOSEN_KEY = "bl_user_has_chosen"
        private const val PURCHASE_IN_FLIGHT_KEY = "bl_purchase_in_flight"

        /** Minimum gap between accepted purchase clicks (debounce). */
        private const val CLICK_DEBOUNCE_MS = 600L

        /** Timeout before showing the no-offers state when billing never responds. */
        private const val LOAD_TIMEOUT_MS = 15_000L

        /** Default trial product id. */
        const val DEFAULT_TRIAL_PRODUCT_ID = "weekly_trial3d_2026"

        const val PURCHASE_IS_WEEKLY_KEY = "purchase_is_weekly"

        val noTrialProductIds: List<String> =
            listOf("weekly_notrial_1_2026", "weekly_notrial_2_2026", "weekly_notrial_3_2026")
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Plan Selection
    // ═════════════════════════════════════════════════════════════════════

    /**
     * The plan (direct vs trial) selected when the activity starts.
     * Override to force a specific plan on first load. Defaults to
     * [PlanKind.TRIAL].
     */
    open fun getDefaultPlan(): PlanKind = PlanKind.TRIAL

    /**
     * Called whenever the user picks a different plan.
     */
    open fun onPlanSelected(selectedPlan: PlanKind) = Unit

    /**
     * Whether to show the "Best Offer" badge on the direct plan row.
     * Default: `true`.
     */
    open fun shouldShowBestOffer(): Boolean = true

    /**
     * Whether the header view should pulse (repeating scale
     * animation). Default: `false`.
     */
    open fun shouldAnimatePulse(): Boolean = false

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Product Configuration
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Default trial product id used by this Activity when no override is provided.
     *
     * Override to set a custom default trial SKU for your app.
     */
    open fun getDefaultTrialProductId(): String = DEFAULT_TRIAL_PRODUCT_ID

    /** Direct product id picked from Remote Config among [getBaseProductIds]. */
    open fun fetchRemoteProductIds(): String = RemoteConfigHelper.getProductId(this, getBaseProductIds())

    /**
     * Non-remote fallback product ID for the direct (no-trial) plan.
     * Override to set a specific default SKU for your app.
     */
    open fun getFallbackProductId(): String = ""

    /**
     * Base direct-plan SKUs used to build the direct product list.
     * Override to manage your own static SKU table.
     */
    open fun getBaseProductIds(): List<String> = noTrialProductIds

    /**
     * Extra subscription IDs placed before the trial product ID and the
     * base product IDs in the billing query. Defaults to empty.
     */
    open fun getExtraProductIds(): List<String> = emptyList()

    /**
     * In-app product IDs passed to the billing callback.
     * Defaults to empty.
     */
    open fun getInAppProductIds(): List<String> = emptyList()

    /**
     * Offer tag used when resolving the trial offer of the trial product.
     * Defaults to null.
     */
    open fun getOverrideTrialId(): String? = null

    /**
     * Trial product id. Defaults to [getDefaultTrialProductId].
     */
    open fun getTrialProductId(): String = getDefaultTrialProductId()

    /**
     * Offer-resolver tag for direct selection. Default: `null`.
     */
    open fun getOfferTag(): String? = null

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Callbacks (override these)
    // ═════════════════════════════════════════════════════════════════════

    /** Called each time the billing callback reports that billing setup finished. */
    abstract fun onPurchaseFlowEnded()

    /** Plan items shown in the plan list. */
    abstract fun getPlanItems(): List<Feature>

    /** Called after a successful purchase flow, before the activity finishes. */
    abstract fun onPurchaseComplete(billingResult: BillingResult, purchases: List<Purchase>?)

    /** Billing errors — code + message reported by the billing callback. */
    abstract fun onBillingError(code: Int, message: String)

    /**
     * Called when no offers could be shown.
     */
    protected open fun onNoOffersShown() = Unit

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Internal State & Lifecycle
    // ═════════════════════════════════════════════════════════════════════

    private val binding by lazy { DualWeeklyBinding.inflate(layoutInflater) }
    private val loadingState = SingleLiveEvent<Boolean>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var directOffer: PurchaseRequest? = null
    private var trialOffer: PurchaseRequest? = null
    private var trialEligible: Boolean = false
    /**
     * This initializer runs while the object is being constructed, before any subclass properties
     * are set, so an override of getDefaultPlan must not read subclass state here. onCreate
     * replaces this value through initialPlan.
     */
    private var selectedPlan: PlanKind = getDefaultPlan()
    private var userHasChosen: Boolean = false
    private var purchaseInFlight: Boolean = false
    private var fallbackShown: Boolean = false
    private var billingResponded: Boolean = false
    private var loadAttempted: Boolean = false
    private var lastClickTime: Long = 0L
    private var suppressToggle: Boolean = false
    private var pulseAnimator: AnimatorSet? = null
    private var timeoutRunnable: Runnable? = null
    private var skipRemoteConfig: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Everything below branches on this flag, so it has to be read first.
        skipRemoteConfig = isSkipRemoteConfig()
        loadingState.value = true
        selectedPlan = initialPlan(savedInstanceState)
        userHasChosen = savedInstanceState?.getBoolean(USER_HAS_CHOSEN_KEY) ?: false
        purchaseInFlight = savedInstanceState?.getBoolean(PURCHASE_IN_FLIGHT_KEY) ?: false

        if (!skipRemoteConfig) {
            RemoteConfigHelper.activate(this)
        }

        setupViews()
        setupListeners()
        observeLoading()

        if (skipRemoteConfig) {
            // Simplified mode: show dummy UI and stop normal purchase handling.
            loadingState.value = false
            showSimplifiedUi()
        } else {
            // A non-empty cache renders offers straight away instead of waiting for billing setup
            // to finish.
            val cached = PurchaseStore.getProductDetails()
            if (cached.isEmpty()) {
                loadingState.value = true
            } else {
                loadingState.value = false
                applyProductDetails(cached)
            }
        }
        startPulse()

        // Safety net — if billing never responds, fall back to the
        // no-offers state so the user is never left on the loader.
        if (!skipRemoteConfig) {
            // After LOAD_TIMEOUT_MS, which is 15 s, onTimeout switches to the no-offers state
            // unless billing has responded by then.
            scheduleTimeout()
        }
    }

    override fun onDestroy() {
        // Removing the timeout stops onTimeout from touching views after the activity is
        // destroyed.
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // Listeners are removed first because cancel() notifies cancel and end listeners.
        pulseAnimator?.removeAllListeners()
        pulseAnimator?.cancel()
        pulseAnimator = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (shouldAnimatePulse()) {
            binding.ivHeader.pauseAnimation()
            pulseAnimator?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset UI on return from the Play Store purchase sheet.
        purchaseInFlight = false
        refreshAfterLoad()
        if (shouldAnimatePulse()) {
            binding.ivHeader.resumeAnimation()
            pulseAnimator?.resume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELECTED_PLAN_KEY, selectedPlan.name)
        outState.putBoolean(USER_HAS_CHOSEN_KEY, userHasChosen)
        outState.putBoolean(PURCHASE_IN_FLIGHT_KEY, purchaseInFlight)
    }

    override fun createContentView(): View = binding.root

    override fun createBillingConfig(): BillingCallback = object : BillingCallback {
        override fun onBillingReady() {
            if (skipRemoteConfig) return
            // Marking the response and removing the pending timeout stops onTimeout from later
            // switching a loaded screen to the no-offers state.
            billingResponded = true
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            loadingState.value = false
            // A user who already owns the purchase leaves immediately and no product details are
            // loaded.
            if (isPurchased()) {
                finish()
            } else if (!loadAttempted) {
                loadAttempted = true
                observeProductDetails()?.observe(this@DualWeeklyPurchaseActivity) { map ->
                    applyProductDetails(map)
                }
            }
            // This runs on every setup finish, including the one that calls finish().
            onPurchaseFlowEnded()
        }

        // Query order is extras, then the trial id, then the base ids. Blank ids are dropped, and
        // distinct keeps the first occurrence. With the defaults this is the trial id followed by
        // the three base ids.
        override fun getSubscriptionProductIds(): List<String> =
            (getExtraProductIds() + getTrialProductId() + getBaseProductIds())
                .filter { it.isNotBlank() }
                .distinct()

        override fun observeBillingLifecycle() {
            billingManager?.let { lifecycle.addObserver(it) }
        }

        override fun onBillingServiceDisconnected() {}

        override fun getInAppProductIds(): List<String> =
            this@DualWeeklyPurchaseActivity.getInAppProductIds()

        // This path records the purchase and finishes with RESULT_OK, but it never calls
        // onPurchaseComplete. Only the listener passed in startPurchase calls it.
        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            if (skipRemoteConfig) return
            if (isPurchased()) {
                PremiumPreferences.setPremium(this@DualWeeklyPurchaseActivity, true)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        override fun onPurchaseCancelled() {}

        override fun onBillingError(code: Int, message: String) {
            if (skipRemoteConfig) return
            billingResponded = true
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            loadingState.value = false
            // Nothing ever sets fallbackShown back to false. After an error, renderOffers keeps
            // showing the no-offers state for this activity instance, even if product details
            // arrive later.
            fallbackShown = true
            renderOffers()
            this@DualWeeklyPurchaseActivity.onBillingError(code, message)
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Main UI — offer list rendering
    // ═════════════════════════════════════════════════════════════════════

    private fun renderOffers() {
        // The value is nullable, so only an explicit true counts as loading.
        val isLoading = loadingState.value == true
        binding.llLoading.root.visibility = if (isLoading) View.VISIBLE else View.GONE
        // INVISIBLE, not GONE, keeps the banner's space in the layout while loading.
        binding.clBannerPurchase.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE

        // While loading, keep the button hidden
        if (isLoading) {
            binding.btnPurchase.visibility = View.INVISIBLE
            return
        }

        // If the failure/timeout path already fired or nothing loaded, show the no-offers state.
        if (fallbackShown || (directOffer == null && trialOffer == null)) {
            hideOffers()
            onNoOffersShown()
            return
        }

        // ── Enforce single-select in code based on actual load results ──
        val df = directOffer
        val tr = trialOffer
        // At least one offer is non-null at this point, so these two checks always leave the
        // selection on a plan that loaded. For example, with a direct offer but no trial offer,
        // TRIAL becomes DIRECT and the second check leaves it unchanged.
        if (selectedPlan == PlanKind.TRIAL && tr == null) selectedPlan = PlanKind.DIRECT
        if (selectedPlan == PlanKind.DIRECT && df == null) selectedPlan = PlanKind.TRIAL

        binding.btnPurchase.visibility = View.VISIBLE
        binding.btnPurchase.isEnabled = !purchaseInFlight
        binding.btnPurchase.alpha = 1f

        // Toggle only visible when both plans actually loaded AND trial is eligible
        val showSwitch = df != null && tr != null && trialEligible
        binding.swEnableFreeTrial.visibility = if (showSwitch) View.VISIBLE else View.GONE
        binding.swEnableFreeTrial.text = getString(
            if (selectedPlan == PlanKind.TRIAL) R.string.bl_free_trial_on
            else R.string.bl_free_trial_off
        )

        // Plan rows: only present rows whose offers actually loaded
        binding.rowDirect.visibility = if (df != null) View.VISIBLE else View.GONE
        binding.rowTrial.visibility = if (tr != null) View.VISIBLE else View.GONE

        // Disable row clicks while purchase is in flight
        binding.rowDirect.isClickable = !purchaseInFlight
        binding.rowTrial.isClickable = !purchaseInFlight

        // Best Offer pill on the direct plan row
        binding.tvBestOffer.visibility = if (df != null && shouldShowBestOffer()) View.VISIBLE else View.GONE

        // ── Listener-safe UI state sync ──
        suppressToggle = true
        try {
            binding.swEnableFreeTrial.isChecked = selectedPlan == PlanKind.TRIAL
            binding.rbDirect.isChecked = selectedPlan == PlanKind.DIRECT
            binding.rbTrial.isChecked = selectedPlan == PlanKind.TRIAL
        } finally {
            suppressToggle = false
        }

        // Row selected-state backgrounds
        binding.rowDirect.setBackgroundResource(
            if (selectedPlan == PlanKind.DIRECT) R.drawable.bl_row_selected
            else R.drawable.bl_row_normal
        )
        binding.rowTrial.setBackgroundResource(
            if (selectedPlan == PlanKind.TRIAL) R.drawable.bl_row_selected
            else R.drawable.bl_row_normal
        )

        // Resolve theme-aware accent colors
        val accentColor = resolveThemeColor(R.attr.blPrimaryText)
        val mutedColor = resolveThemeColor(R.attr.blSecondaryText)

        // Row text + row a11y
        if (df != null) {
            bindOfferRow(
                title = binding.tvDirectTitle,
                subtitle = binding.tvDirectSubtitle,
                price = binding.tvDirectPrice,
                plan = df,
                isSelected = selectedPlan == PlanKind.DIRECT,
                accentColor = accentColor,
                mutedColor = mutedColor
            )
            // This must run after bindOfferRow, because bindOfferRow sets the subtitle's
            // visibility. A hidden subtitle is left out of the description.
            binding.rowDirect.contentDescription = joinNonBlank(
                binding.tvDirectTitle.text,
                if (binding.tvDirectSubtitle.visibility == View.VISIBLE)
                    binding.tvDirectSubtitle.text else null,
                binding.tvDirectPrice.text,
            )
        }
        if (tr != null) {
            bindOfferRow(
                title = binding.tvTrialTitle,
                subtitle = binding.tvTrialSubtitle,
                price = binding.tvTrialPrice,
                plan = tr,
                isSelected = selectedPlan == PlanKind.TRIAL,
                accentColor = accentColor,
                mutedColor = mutedColor
            )
            binding.rowTrial.contentDescription = joinNonBlank(
                binding.tvTrialTitle.text,
                if (binding.tvTrialSubtitle.visibility == View.VISIBLE)
                    binding.tvTrialSubtitle.text else null,
                binding.tvTrialPrice.text,
            )
        }

        // Guide / subtitle label visibility
        val showGuideDirect = df != null && selectedPlan == PlanKind.DIRECT
        val showGuideTrial = tr != null && selectedPlan == PlanKind.TRIAL
        binding.tvGuideDirect.visibility = if (showGuideDirect) View.VISIBLE else View.GONE
        binding.tvSub2Direct.visibility = if (showGuideDirect) View.VISIBLE else View.GONE
        binding.tvGuideTrial.visibility = if (showGuideTrial) View.VISIBLE else View.GONE
        binding.tvSub2Trial.visibility = if (showGuideTrial) View.VISIBLE else View.GONE
        binding.tvSub3.visibility = View.VISIBLE
        binding.tvPolicy.visibility = View.VISIBLE

        // ── Selected plan labels ──
        val selectedOffer = if (selectedPlan == PlanKind.DIRECT) df else tr
        if (selectedOffer != null) {
            val guideTv = if (selectedPlan == PlanKind.DIRECT) binding.tvGuideDirect else binding.tvGuideTrial
            val sub2Tv  = if (selectedPlan == PlanKind.DIRECT) binding.tvSub2Direct else binding.tvSub2Trial
            guideTv.text = buildGuideText(selectedOffer)
            sub2Tv.text  = buildSubtitle(selectedOffer)

            // ── Trial message ──
            updateTrialMessage(selectedOffer)
        }

        // CTA button text
        binding.btnPurchase.text = buttonText(selectedPlan, selectedOffer)

        // Insets
        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    private fun updateTrialMessage(selectedOffer: PurchaseRequest) {
        binding.tvMessageTrial.visibility = View.VISIBLE
        if (selectedOffer.hasTrial) {
            binding.tvMessageTrial.text = getString(R.string.bl_trial_message)
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                binding.tvMessageTrial, R.drawable.bl_ic_trial, 0, 0, 0
            )
        } else {
            binding.tvMessageTrial.text = getString(R.string.bl_trial_message_alt)
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                binding.tvMessageTrial, R.drawable.bl_ic_alt, 0, 0, 0
            )
        }
    }

    private fun bindOfferRow(
        title: TextView,
        subtitle: TextView,
        price: TextView,
        plan: PurchaseRequest,
        isSelected: Boolean,
        accentColor: Int,
        mutedColor: Int,
    ) {
        val effectiveColor = if (isSelected) accentColor else mutedColor
        title.setTextColor(effectiveColor)
        price.setTextColor(effectiveColor)

        // unicodeWrap keeps the price's text direction intact inside right-to-left strings.
        val renewalPrice = plan.price.wrapBidi()
        if (plan.hasTrial) {
            // A trial offer without a period shows 0 days.
            val days = plan.trialPeriod?.days ?: 0
            title.text = getString(R.string.bl_title_trial, days)
            subtitle.visibility = View.GONE
            price.text = formatTrialPrice(renewalPrice)
        } else if (plan.hasIntroPrice) {
            title.text = getString(R.string.bl_title_renewal, computeIntroDays(plan))
            subtitle.visibility = View.VISIBLE
            subtitle.text = getString(R.string.bl_later_weekly_trial_then, renewalPrice)
            price.text = getString(R.string.bl_price_renewal, (plan.introPrice ?: "").wrapBidi())
        } else {
            title.text = getString(R.string.bl_title_direct)
            subtitle.visibility = View.GONE
            price.text = getString(R.string.bl_price_renewal, renewalPrice)
        }
    }

    /**
     * Nulls and blank parts are dropped. For example, ("A", null, " ", "B") gives "A, B", and
     * all-blank input gives "".
     */
    private fun joinNonBlank(vararg parts: CharSequence?): String =
        parts.filterNotNull()
            .map { it.toString() }
            .filter { it.isNotBlank() }
            .joinToString(", ")

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Loading / disabled state
    // ═════════════════════════════════════════════════════════════════════

    private fun hideOffers() {
        // In the no-offers state the button stays visible but disabled and dimmed, and the policy
        // links remain reachable.
        binding.btnPurchase.visibility = View.VISIBLE
        binding.btnPurchase.isEnabled = false
        binding.btnPurchase.alpha = 0.5f

        binding.swEnableFreeTrial.visibility = View.GONE
        binding.rowDirect.visibility = View.GONE
        binding.rowTrial.visibility = View.GONE

        binding.tvBestOffer.visibility = View.GONE
        binding.tvMessageTrial.visibility = View.INVISIBLE
        binding.tvGuideDirect.visibility = View.GONE
        binding.tvSub2Direct.visibility = View.GONE
        binding.tvGuideTrial.visibility = View.GONE
        binding.tvSub2Trial.visibility = View.GONE
        binding.tvSub3.visibility = View.GONE
        binding.tvPolicy.visibility = View.VISIBLE

        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Purchase orchestration
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Single entry-point for the purchase CTA and row clicks.
     */
    private fun startPurchase() {
        if (skipRemoteConfig) return
        if (purchaseInFlight) return

        // ── Debounce double-tap ──
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < CLICK_DEBOUNCE_MS) return
        lastClickTime = now

        // ── Ownership short-circuit ──
        if (isPurchased()) {
            finish()
            return
        }

        // ── Pick the active plan ──
        val plan: PurchaseRequest? = when (selectedPlan) {
            PlanKind.TRIAL -> resolveOffer(
                BillingCache.getInstance().getProductDetail(getTrialProductId())
            ).first

            PlanKind.DIRECT -> {
                val productIds = getProductIds()
                OfferResolver.buildDirect(
                    productIds,
                    productIds.associateWith { BillingCache.getInstance().getProductDetail(it) },
                    getOfferTag()
                )
            }
        }

        if (plan == null) return

        // ── Launch billing flow ──
        purchaseInFlight = true
        renderOffers()
        launchPurchaseRequest(plan, object : BillingManager.PurchaseListener {
            override fun onBillingFlowLaunched() {
            }
            // The flag is cleared whatever the result. Only an owned purchase finishes the
            // activity. Any other result, including a cancel, re-renders so the button and rows
            // are enabled again.
            override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
                purchaseInFlight = false
                if (isPurchased()) {
                    PremiumPreferences.setPremium(this@DualWeeklyPurchaseActivity, true)
                    onPurchaseComplete(billingResult, purchases)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    renderOffers()
                }
            }
        })
    }

    /**
     * This records an explicit user choice. userHasChosen is saved and restored with the selected
     * plan.
     */
    private fun selectPlan(kind: PlanKind) {
        userHasChosen = true
        selectedPlan = kind
        onPlanSelected(kind)
        refreshAfterLoad()
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Setup helpers
    // ═════════════════════════════════════════════════════════════════════

    private fun refreshAfterLoad() {
        if (skipRemoteConfig) {
            showSimplifiedUi()
        } else {
            renderOffers()
        }
    }

    private fun observeLoading() {
        // Every change to loadingState triggers a full re-render.
        loadingState.observe(this) { refreshAfterLoad() }
    }

    private fun setupListeners() {
        binding.btnClose.setOnClickListener { finish() }
        binding.btnPurchase.setOnClickListener { startPurchase() }
        // A row click both selects the plan and starts the purchase. In skip mode the row still
        // selects, but startPurchase returns early.
        binding.rowDirect.setOnClickListener {
            if (purchaseInFlight) return@setOnClickListener
            if (!skipRemoteConfig && directOffer == null) return@setOnClickListener
            selectPlan(PlanKind.DIRECT)
            startPurchase()
        }
        binding.rowTrial.setOnClickListener {
            if (purchaseInFlight) return@setOnClickListener
            if (!skipRemoteConfig && trialOffer == null) return@setOnClickListener
            selectPlan(PlanKind.TRIAL)
            startPurchase()
        }
        // If the target plan did not load, re-rendering puts the switch back to match the current
        // selection. Toggling the switch only selects a plan and never starts a purchase.
        binding.swEnableFreeTrial.setOnCheckedChangeListener { _, isChecked ->
            if (!suppressToggle && !purchaseInFlight) {
                val kind = if (isChecked) PlanKind.TRIAL else PlanKind.DIRECT
                val missing = if (kind == PlanKind.TRIAL) trialOffer == null else directOffer == null
                if (!skipRemoteConfig && missing) {
                    refreshAfterLoad()
                } else {
                    selectPlan(kind)
                }
            }
        }
    }

    /**
     * Reads the trial and direct offers from the given product details
     * map and re-renders the offer list.
     */
    private fun applyProductDetails(cached: Map<String, ProductDetails>) {
        // Trial offer lookup
        val (trial, eligible) = resolveOffer(cached[getTrialProductId()])
        trialOffer = trial
        trialEligible = eligible

        // Direct (no-trial) offer lookup
        val productIds = getProductIds()

        // Resolve plans via OfferResolver
        directOffer = OfferResolver.buildDirect(
            productIds, productIds.associateWith { cached[it] }, getOfferTag()
        )

        PurchaseStore.updateProductDetails(cached)

        renderOffers()
    }

    /** Trial offer of the product and whether it is trial-eligible; falls back to the plain offer. */
    private fun resolveOffer(productDetails: ProductDetails?): Pair<PurchaseRequest?, Boolean> {
        // If a trial offer exists it is returned as eligible. Otherwise the product's plain offer
        // is built with no tag, which can be null when productDetails is null.
        val offer = OfferResolver.findTrialOffer(productDetails, getOverrideTrialId())
        if (offer != null) {
            return offer to true
        }
        return OfferResolver.buildOffer(productDetails, null) to false
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Button text helpers
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Chooses the CTA button label — the trial label when the offer has
     * a free trial, otherwise plain "Continue".
     */
    open fun buttonText(kind: PlanKind, offer: PurchaseRequest?): CharSequence =
        getString(if (offer?.hasTrial == true) R.string.bl_start_trial else R.string.bl_continue)

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Remote config / view setup
    // ═════════════════════════════════════════════════════════════════════

    private fun setupViews() {
        onCheck()
        val adapter = FeatureAdapter().apply { setFeatures(getPlanItems()) }
        with(binding.rvPlans) {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@DualWeeklyPurchaseActivity)
        }
        setRowAccessibilityHeadings()
        applyLinkColors()
        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    /** Loads the themed background image and limits the title width. */
    override fun onCheck() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.blBackgroundImage, typedValue, true)
        // The load waits until after layout via post. The finishing and destroyed check is needed
        // because Glide rejects a destroyed activity.
        binding.ivBackground.post {
            if (!isFinishing && !isDestroyed) {
                Glide.with(this).load(typedValue.resourceId).override(1000).into(binding.ivBackground)
            }
        }
        binding.tvTitle.maxWidth = binding.layoutContent.width
    }

    private fun setRowAccessibilityHeadings() {
        ViewCompat.setAccessibilityHeading(binding.rowDirect, true)
        ViewCompat.setAccessibilityHeading(binding.rowTrial, true)
    }

    /** Builds the terms / privacy policy link text. */
    private fun applyLinkColors() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        val accentColor = typedValue.data

        val termsText = getString(R.string.bl_terms)
        val privacyText = getString(R.string.bl_privacy_policy)
        // The terms and privacy texts are formatted into the description, so buildLinkText can
        // find them and make them links.
        val termsPrivacyText = getString(R.string.bl_desc_terms_privacy_policy, termsText, privacyText)

        binding.tvPolicy.text = termsPrivacyText.buildLinkText(
            termsText, privacyText, accentColor,
            { openTerms() },
            { openPrivacyPolicy() }
        )
        // Without LinkMovementMethod, the clickable spans in tvPolicy do not respond to taps.
        binding.tvPolicy.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun startPulse() {
        if (!shouldAnimatePulse()) return
        // On API 26 and above, nothing starts when the system has animations disabled. Older
        // versions have no such check, so the pulse always runs there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return

        // Nine keyframes over 1400 ms give eight steps of 175 ms each. The header pulses up to 1.1
        // and back twice in the first 700 ms, then holds at 1.0 for the last 700 ms before the
        // cycle restarts.
        val scaleX = ObjectAnimator.ofFloat(
            binding.ivHeader, "scaleX", 1.0f, 1.1f, 1.0f, 1.1f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f
        ).apply {
            duration = 1400L
            // The animation repeats forever, so onDestroy must cancel it.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }
        val scaleY = ObjectAnimator.ofFloat(
            binding.ivHeader, "scaleY", 1.0f, 1.1f, 1.0f, 1.1f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f
        ).apply {
            duration = 1400L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }
        pulseAnimator = AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            start()
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Text formatting helpers
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Second line under the selected plan: the trial variant with its
     * renewal price, otherwise the weekly description.
     */
    private fun buildSubtitle(plan: PurchaseRequest): String {
        return if (plan.hasTrial) {
            getString(R.string.bl_subtitle_trial, plan.price.wrapBidi())
        } else {
            getString(R.string.bl_description_2_weekly)
        }
    }

    /**
     * Plan guide below the selected tile.
     */
    private fun buildGuideText(plan: PurchaseRequest): String {
        val formattedPrice = plan.price.wrapBidi()
        return when {
            plan.hasTrial -> getString(R.string.bl_guide_trial, formattedPrice, plan.trialPeriod?.days ?: 0)
            plan.hasIntroPrice -> getString(R.string.bl_guide_renewal, (plan.introPrice ?: "").wrapBidi(),
                computeIntroDays(plan), formattedPrice)
            else -> getString(R.string.bl_description_1_2, formattedPrice)
        }
    }

    /**
     * Formats the trial price text; the part before the price takes the
     * size and typeface of the direct subtitle.
     */
    private fun formatTrialPrice(price: CharSequence): CharSequence {
        // takeIf rejects -1 (price not found) and 0 (no leading text to style). In both cases the
        // plain string is returned without spans. If the price starts at index 12, characters 0 to
        // 11 get the subtitle's size and typeface.
        val full = getString(R.string.bl_later_weekly_trial_then, price)
        val start = full.indexOf(price.toString()).takeIf { it > 0 } ?: return full
        return SpannableString(full).apply {
            // textSize is in pixels, and the int AbsoluteSizeSpan constructor takes pixels, so the
            // size carries over unchanged.
            val sizePx = binding.tvDirectSubtitle.textSize.toInt()
            setSpan(AbsoluteSizeSpan(sizePx), 0, start, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan(binding.tvDirectSubtitle.typeface ?: Typeface.DEFAULT), 0, start, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun resolveThemeColor(attr: Int): Int {
        val tv = TypedValue()
        // resolveRefs is true, so an attribute that points to a color resource still yields the
        // color value itself.
        theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    /**
     * Example: a 7-day intro period with introCycles 2 gives 14. With introCycles 0 or 1 it gives
     * 7, and a null introPeriod gives 0.
     */
    private fun computeIntroDays(plan: PurchaseRequest): Int =
        (plan.introPeriod?.days ?: 0) * max(1, plan.introCycles)

    /**
     * A missing or unknown saved name makes valueOf throw; runCatching turns that into the default
     * plan.
     */
    private fun initialPlan(savedInstanceState: Bundle?): PlanKind =
        savedInstanceState?.getString(SELECTED_PLAN_KEY)
            ?.let { runCatching { PlanKind.valueOf(it) }.getOrNull() }
            ?: getDefaultPlan()

    private fun String.wrapBidi(): String = BidiFormatter.getInstance().unicodeWrap(this)

    /**
     * Skip **all** paywall / remote-config requirements.
     *
     * When `true` the Activity will NOT activate Remote Config and instead
     * shows a simplified dummy UI; purchase clicks and billing callbacks are ignored.
     */
    protected open fun isSkipRemoteConfig(): Boolean = false

    // ═════════════════════════════════════════════════════════════════════
    //  SECTION: Private implementations
    // ═════════════════════════════════════════════════════════════════════

    /** Timeout handler — routes to the no-offers state if billing never responded. */
    private fun scheduleTimeout() {
        // The runnable is stored so that onDestroy and the billing callbacks can remove it.
        timeoutRunnable = Runnable { onTimeout() }
            .also { mainHandler.postDelayed(it, LOAD_TIMEOUT_MS) }
    }

    private fun onTimeout() {
        // Once billing has responded, the timeout does nothing.
        if (!billingResponded) {
            fallbackShown = true
            loadingState.value = false
            renderOffers()
        }
    }

    /**
     * Uses fixed prices and day counts and reads no billing data. The arguments to each string
     * keep the same order as in buildGuideText and bindOfferRow.
     */
    private fun showSimplifiedUi() {
        // Loading hidden, main UI visible
        binding.llLoading.root.visibility = View.GONE
        binding.clBannerPurchase.visibility = View.VISIBLE

        // CTA always active
        binding.btnPurchase.visibility = View.VISIBLE
        binding.btnPurchase.isEnabled = true
        binding.btnPurchase.alpha = 1f

        // Show full toggle + both rows as clickable dummy selectors
        binding.swEnableFreeTrial.visibility = View.VISIBLE
        binding.rowDirect.visibility = View.VISIBLE
        binding.rowTrial.visibility = View.VISIBLE
        binding.rowDirect.isClickable = true
        binding.rowTrial.isClickable = true

        // Best Offer pill
        binding.tvBestOffer.visibility = if (shouldShowBestOffer()) View.VISIBLE else View.GONE

        // Switch state
        val selectedTrial = selectedPlan == PlanKind.TRIAL
        binding.swEnableFreeTrial.text = getString(
            if (selectedTrial) R.string.bl_free_trial_on
            else R.string.bl_free_trial_off
        )

        suppressToggle = true
        try {
            binding.swEnableFreeTrial.isChecked = selectedTrial
            binding.rbDirect.isChecked = !selectedTrial
            binding.rbTrial.isChecked = selectedTrial
        } finally {
            suppressToggle = false
        }

        // Row selected states
        binding.rowDirect.setBackgroundResource(
            if (!selectedTrial) R.drawable.bl_row_selected
            else R.drawable.bl_row_normal
        )
        binding.rowTrial.setBackgroundResource(
            if (selectedTrial) R.drawable.bl_row_selected
            else R.drawable.bl_row_normal
        )

        val accentColor = resolveThemeColor(R.attr.blPrimaryText)
        val mutedColor = resolveThemeColor(R.attr.blSecondaryText)
        binding.tvDirectTitle.setTextColor(if (!selectedTrial) accentColor else mutedColor)
        binding.tvDirectPrice.setTextColor(if (!selectedTrial) accentColor else mutedColor)
        binding.tvDirectSubtitle.setTextColor(if (!selectedTrial) accentColor else mutedColor)

        // Row texts
        binding.tvDirectTitle.text = getString(R.string.bl_title_renewal, 7)
        binding.tvDirectSubtitle.visibility = View.VISIBLE
        binding.tvDirectSubtitle.text = getString(R.string.bl_later_weekly_trial_then, "\$11.99")
        binding.tvDirectPrice.text = getString(R.string.bl_price_renewal, "\$1.99")

        binding.tvTrialTitle.setTextColor(if (selectedTrial) accentColor else mutedColor)
        binding.tvTrialPrice.setTextColor(if (selectedTrial) accentColor else mutedColor)
        binding.tvTrialTitle.text = getString(R.string.bl_title_trial, 3)
        binding.tvTrialSubtitle.visibility = View.GONE
        binding.tvTrialPrice.text = formatTrialPrice("\$14.99")
        binding.tvMessageTrial.visibility = View.VISIBLE
        if (selectedTrial) {
            binding.tvMessageTrial.text = getString(R.string.bl_trial_message)
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                binding.tvMessageTrial, R.drawable.bl_ic_trial, 0, 0, 0
            )
        } else {
            binding.tvMessageTrial.text = getString(R.string.bl_trial_message_alt)
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                binding.tvMessageTrial, R.drawable.bl_ic_alt, 0, 0, 0
            )
        }

        // Guide / subtitle / labels
        binding.tvGuideDirect.visibility = if (!selectedTrial) View.VISIBLE else View.GONE
        binding.tvSub2Direct.visibility = if (!selectedTrial) View.VISIBLE else View.GONE
        binding.tvGuideTrial.visibility = if (selectedTrial) View.VISIBLE else View.GONE
        binding.tvSub2Trial.visibility = if (selectedTrial) View.VISIBLE else View.GONE
        binding.tvSub3.visibility = View.VISIBLE
        binding.tvPolicy.visibility = View.VISIBLE
        if (!selectedTrial) {
            // Argument order is intro price, intro days, then renewal price, matching
            // buildGuideText.
            binding.tvGuideDirect.text = getString(R.string.bl_guide_renewal, "\$1.99", 7, "\$11.99")
            binding.tvSub2Direct.text = getString(R.string.bl_description_2_weekly)
        } else {
            binding.tvGuideTrial.text = getString(R.string.bl_guide_trial, "\$14.99", 3)
            binding.tvSub2Trial.text = getString(R.string.bl_subtitle_trial, "\$14.99")
        }

        // CTA text
        binding.btnPurchase.text = getString(
            if (selectedTrial) R.string.bl_start_trial else R.string.bl_continue
        )

        applyWindowInsets(binding.root, binding.scrollView, binding.view)
    }

    /** Direct product list: the remote-configured id followed by the base ids, blanks and duplicates removed. */
    private fun getProductIds(): List<String> =
        (listOf(fetchRemoteProductIds()) + getBaseProductIds())
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * A MetricAffectingSpan also applies during measurement, so text measurement uses the same
     * typeface as drawing.
     */
    private class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) = applyTypeface(paint)
        override fun updateMeasureState(paint: TextPaint) = applyTypeface(paint)
        private fun applyTypeface(paint: TextPaint) { paint.typeface = typeface }
    }
}
