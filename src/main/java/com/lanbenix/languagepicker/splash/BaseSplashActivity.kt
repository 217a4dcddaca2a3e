/*
 * Runs the splash screen and then chains the follow-up screens in a fixed order: purchase,
 * language, onboarding, then the subclass's next screen. The chain starts only when the consent
 * flow is complete and the loading timer has finished. tryAdvance is called from both sides, so
 * whichever finishes last moves on. currentStep only moves forward, so duplicate callbacks cannot
 * relaunch a screen. Subclasses supply products, screen classes, branding and hooks, and receive
 * the final openNextScreen call.
 */
package com.lanbenix.languagepicker.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.android.billingclient.api.Purchase
import com.lanbenix.adsmodule.ConsentManager
import com.lanbenix.adsmodule.LayoutPickerFragment
import com.lanbenix.billing.base.BaseBillingActivity
import com.lanbenix.billing.billing.BillingCallback
import com.lanbenix.languagepicker.activity.LanguageActivity
import com.lanbenix.languagepicker.extensions.applySystemInsets
import com.lanbenix.languagepicker.extensions.setTextAnimated
import com.lanbenix.languagepicker.extensions.setLanguage
import com.bumptech.glide.Glide
import databinding.SplashActivityBinding
import res.R
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseSplashActivity : BaseBillingActivity() {

    /**
     * Declaration order matters because the advance methods compare steps with > and >=, so a step
     * is entered at most once and never after a later one.
     */
    private enum class SplashStep {
        SPLASH, PURCHASE, LANGUAGE, ONBOARDING, NEXT_SCREEN
    }

    private val binding: SplashActivityBinding by lazy {
        SplashActivityBinding.inflate(layoutInflater)
    }

    private val consentManager: ConsentManager by lazy {
        ConsentManager.getInstance(applicationContext)
    }

    private var purchaseLauncher: ActivityResultLauncher<Intent>? = null
    private var languageLauncher: ActivityResultLauncher<Intent>? = null
    private var onboardingLauncher: ActivityResultLauncher<Intent>? = null

    private var currentStep = SplashStep.SPLASH
    private var timeoutTimer: CountDownTimer? = null
    private var loadingFinished = false
    /**
     * Atomic flag so the body of startSplash runs once, even if both the consent callback and the
     * immediate canRequestAds check reach it.
     */
    private val startedOnce = AtomicBoolean(false)
    /**
     * Set to true when the next screen opens without an interstitial; this class never resets it.
     */
    protected var adSkipped = false

    /**
     * Read once from shouldShowOnboarding in onCreate; it gates the language screen, the
     * onboarding screen and every ad decision.
     */
    protected var hasOnboarding = false
        private set

    abstract fun shouldShowOnboarding(): Boolean
    abstract fun isAdEnabled(): Boolean
    abstract fun onBillingConnected()
    abstract fun getProductSkus(): List<String>
    abstract fun getSubscriptionSkus(): List<String>
    abstract fun getOnboardingActivityClass(): Class<out Activity>?
    abstract fun getPurchaseActivityClass(): Class<out Activity>?

    abstract fun getLogoResId(): Int

    abstract fun getAppNameResId(): Int

    abstract fun openNextScreen(fromOnboarding: Boolean)
    abstract fun onSplashCreated()
    abstract fun onStartSplash()  // Called when startSplash() runs for the first time
    abstract fun onLanguageLaunched()  // Called when language screen is launched
    abstract fun onLanguageSelected()  // Called when the language screen returns
    open fun onPreCreate() {}

    override fun createContentView(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        setLanguage(this, R.string.lp_default_language)

        onPreCreate()

        // registerForActivityResult must be called before the activity is started, so the
        // launchers are registered here. Each result, whatever its code, just advances the chain.
        purchaseLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            advanceToLanguage()
        }

        languageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onLanguageSelected()
            advanceToOnboarding()
        }

        onboardingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            advanceToNextScreen(true)
        }

        super.onCreate(savedInstanceState)

        // Debug message; it is built but not written anywhere
        "onCreate: ${this.hashCode()}"

        // Must be set before setupAds, because that can call startSplash synchronously and
        // preloadInterstitial reads this flag.
        hasOnboarding = shouldShowOnboarding()

        setupAds()
        setupViews()
        startTimeoutTimer()
        onSplashCreated()
    }

    override fun onDestroy() {
        purchaseLauncher = null
        languageLauncher = null
        onboardingLauncher = null

        // Clearing timeoutActive also makes any tick still queued on the timer return early.
        timeoutTimer?.cancel()
        timeoutActive = false

        super.onDestroy()

        "onDestroy: ${this.hashCode()}"
    }

    override fun createBillingConfig(): BillingCallback = object : BillingCallback {
        override fun getInAppProductIds(): List<String> = getProductSkus()
        override fun getSubscriptionProductIds(): List<String> = getSubscriptionSkus()
        override fun onBillingError(responseCode: Int, debugMessage: String) {}
        override fun onPurchasesUpdated(purchaseList: List<Purchase>) {}
        override fun onBillingSetupFinished() {}
        override fun onBillingServiceDisconnected() {}
        // Only billing readiness is forwarded; errors, purchase updates and disconnections are
        // ignored here.
        override fun onBillingReady() {
            onBillingConnected()
        }

        override fun observeBillingLifecycle() {
            billingManager?.let { lifecycle.addObserver(it) }
        }
    }

    private fun setupViews() {
        binding.root.applySystemInsets()
        Glide.with(this)
            .load(getLogoResId())
            .into(binding.lpImgLogo)

        binding.lpTvAppName.setTextAnimated(getString(getAppNameResId()))
    }

    private var timeoutActive = false

    private fun setupAds() {
        // A consent update re-checks whether the flow can advance, and a finished consent flow
        // starts the splash work.
        consentManager.gatherConsent(this, "", object : ConsentManager.OnConsentListener {
            override fun onUpdate() {
                tryAdvance()
            }

            override fun onConsentFinished() {
                startSplash()
            }
        })

        // If ads can already be requested, the splash starts now without waiting for the consent
        // callback.
        if (consentManager.canRequestAds()) {
            startSplash()
        }
    }

    private fun startSplash() {
        if (startedOnce.getAndSet(true)) return
        onStartSplash()
        preloadInterstitial()
    }

    private fun startTimeoutTimer() {
        binding.lpProgressBar.max = TICK_MS.toInt()
        binding.lpProgressBar.progress = 0
        timeoutTimer?.cancel()

        timeoutTimer = object : CountDownTimer(15000, TICK_MS) {
            override fun onTick(millisUntilFinished: Long) {
                if (!timeoutActive || isFinishing || isDestroyed) return

                // With 15000 ms in total and 100 ms ticks, millisUntilFinished near 10000 gives an
                // elapsed time of 5000, so loading ends at about 5 seconds. onFinish at 15 seconds
                // is only a fallback.
                val timeElapsed = 15000 - millisUntilFinished

                if (isMinimumTimeElapsed(timeElapsed)) {
                    cancel()
                    onLoadingFinished()
                }
            }

            override fun onFinish() {
                if (!timeoutActive || isFinishing || isDestroyed) return
                onLoadingFinished()
            }
        }.apply { start() }

        timeoutActive = true
    }

    private fun isMinimumTimeElapsed(elapsed: Long): Boolean {
        return elapsed >= 5000L
    }

    /**
     * Stops timer callbacks and hides the progress bar before trying to advance, since consent may
     * still be pending.
     */
    private fun onLoadingFinished() {
        loadingFinished = true
        timeoutActive = false
        binding.lpProgressBar.visibility = View.GONE
        tryAdvance()
    }

    private fun tryAdvance() {
        // Both gates must hold. Because this is called from the timer and from consent updates,
        // the later of the two triggers the purchase step.
        if (!loadingFinished || !consentManager.isConsentCompleted() || isFinishing || isDestroyed) return
        launchPurchaseScreen()
    }

    private fun launchPurchaseScreen() {
        if (currentStep > SplashStep.SPLASH) return
        currentStep = SplashStep.PURCHASE

        // Users who already own a product skip the purchase screen, and so does a null class from
        // the subclass.
        val purchaseClass = if (isAnyProductPurchased()) null else getPurchaseActivityClass()

        if (purchaseClass != null && purchaseLauncher != null) {
            try {
                purchaseLauncher?.launch(Intent(this, purchaseClass))
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed launch must not stall the splash, so the chain continues as if the
                // purchase screen had closed.
                advanceToLanguage()
            }
        } else {
            advanceToLanguage()
        }
    }

    private fun advanceToLanguage() {
        if (currentStep >= SplashStep.LANGUAGE) return
        currentStep = SplashStep.LANGUAGE

        // The language screen appears only in the onboarding flow. Otherwise, or if its launch
        // fails, the chain skips onboarding and goes to the next screen with fromOnboarding false.
        if (hasOnboarding && languageLauncher != null) {
            if (!launchLanguageScreen()) {
                advanceToNextScreen(false)
            }
        } else {
            advanceToNextScreen(false)
        }
    }

    private fun launchLanguageScreen(): Boolean {
        return try {
            languageLauncher?.launch(Intent(this, LanguageActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
            onLanguageLaunched()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun advanceToOnboarding() {
        if (currentStep >= SplashStep.ONBOARDING) return
        currentStep = SplashStep.ONBOARDING

        // Every path out of this method passes fromOnboarding true, even when no onboarding class
        // is given and the screen is skipped.
        val onboardingClass = if (hasOnboarding) getOnboardingActivityClass() else null

        if (onboardingClass != null && onboardingLauncher != null) {
            try {
                onboardingLauncher?.launch(Intent(this, onboardingClass))
            } catch (e: Exception) {
                e.printStackTrace()
                advanceToNextScreen(true)
            }
        } else {
            advanceToNextScreen(true)
        }
    }

    private fun advanceToNextScreen(fromOnboarding: Boolean) {
        if (currentStep >= SplashStep.NEXT_SCREEN) return
        currentStep = SplashStep.NEXT_SCREEN

        // When an ad is shown, openNextScreen is passed to showInterstitialAd as its callback
        // rather than called directly.
        if (shouldShowAd()) {
            LayoutPickerFragment.getInstance().showInterstitialAd(
                this,
                {
                    openNextScreen(fromOnboarding)
                },
                false
            )
        } else {
            adSkipped = true
            openNextScreen(fromOnboarding)
        }
    }

    private fun shouldShowAd(): Boolean {
        // For example, onboarding on, ads enabled, nothing purchased and interstitials enabled
        // gives true; any one of these being false skips the ad.
        return hasOnboarding && isAdEnabled() && !isAnyProductPurchased() && LayoutPickerFragment.getInstance().isInterstitialEnabled()
    }

    private fun preloadInterstitial() {
        // Uses the same onboarding and ad-enabled checks as shouldShowAd, so an ad is only
        // preloaded for flows that may show one.
        if (hasOnboarding && isAdEnabled()) {
            LayoutPickerFragment.getInstance().loadInterstitialAd(this)
        }
    }

    override fun onPause() {
        super.onPause()
        "onPause: ${this.hashCode()}"
        // Pausing stops the countdown, and onResume starts a fresh one, so the 5 second minimum
        // restarts. For example, a user who pauses at 3 seconds waits another full 5 seconds after
        // returning.
        timeoutTimer?.cancel()
        timeoutActive = false
    }

    override fun onResume() {
        super.onResume()
        "onResume: ${this.hashCode()}"
        if (!loadingFinished) {
            startTimeoutTimer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Once the flow has left SPLASH, the logo, name and progress bar are hidden so they do not
        // reappear when this activity is shown again.
        if (currentStep > SplashStep.SPLASH) {
            hideSplashViews()
        }
    }

    private fun hideSplashViews() {
        binding.lpImgLogo.visibility = View.GONE
        binding.lpTvAppName.visibility = View.GONE
        binding.lpProgressBar.visibility = View.GONE
    }

    companion object {
        const val TAG = "BaseSplash"
        private const val TICK_MS = 100L
    }
}
