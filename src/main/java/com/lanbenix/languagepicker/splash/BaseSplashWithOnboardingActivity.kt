/*
 * Drives the startup screen. It shows a logo, the app name and a progress bar, then waits for both
 * a minimum delay and a loaded ad, or for the 15 s cap. After that it walks a fixed chain of
 * optional steps: purchase, language, onboarding, an optional interstitial, and finally the
 * subclass's main screen. The purchase, language and onboarding screens start through
 * activity-result launchers whose callbacks call the next step. A single stage value, compared in
 * declaration order, lets each step run once even when the timer and the ad callback both try to
 * advance.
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
import com.lanbenix.adsmodule.AdsManager
import com.lanbenix.adsmodule.LayoutPickerFragment
import com.lanbenix.billing.base.BaseBillingActivity
import com.lanbenix.billing.billing.BillingCallback
import com.lanbenix.languagepicker.activity.LanguageActivity
import com.lanbenix.languagepicker.extensions.applySystemInsets
import com.lanbenix.languagepicker.extensions.applyTheme
import com.lanbenix.languagepicker.extensions.setTextAnimated
import com.lanbenix.languagepicker.model.OnboardingItem
import com.lanbenix.languagepicker.onboarding.OnboardingActivity
import com.bumptech.glide.Glide
import databinding.SplashActivityBinding
import resources.R
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseSplashWithOnboardingActivity : BaseBillingActivity() {
    companion object {
        const val TAG = "BaseSplash"
        /**
         * At 100 ms per tick the 15 s timer fires about 150 ticks. Each tick raises the bar by
         * roughly 2 of its 100 steps, so it is full at 5 s.
         */
        private const val TICK_INTERVAL_MS = 100L
    }

    /**
     * Set to null in onDestroy. The launch steps check these for null and skip that screen when
     * they are gone.
     */
    private var purchaseLauncher: ActivityResultLauncher<Intent>? = null
    private var languageLauncher: ActivityResultLauncher<Intent>? = null
    private var onboardingLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Read once in onCreate from shouldShowLanguage. Besides deciding the language screen, it also
     * gates loading and showing the interstitial.
     */
    private var languageRequired = false
    private var onboardingRequired = false
    /**
     * Set only by onMinDelayPassed and never reset, so once it is true onResume no longer restarts
     * the timer.
     */
    private var minDelayPassed = false
    /**
     * Set true when goToNextScreen opens the main screen without an interstitial. Subclasses read
     * or change it through the protected accessors.
     */
    private var adSkipped = false
    private var progressTimer: CountDownTimer? = null
    /**
     * Cleared whenever the timer is cancelled or the delay ends. The tick and finish handlers
     * return early while it is false, so a late callback from a stopped timer does nothing.
     */
    private var timerRunning = false

    private val binding: SplashActivityBinding by lazy {
        SplashActivityBinding.inflate(layoutInflater)
    }
    /**
     * Only moves forward. Each navigation step returns if the stage has already reached its own
     * value.
     */
    private var stage = SplashStage.SPLASH

    /**
     * startAds can be reached from the initialization callback and from the readiness check in
     * setupAds; getAndSet lets only the first caller preload.
     */
    private val adRequested = AtomicBoolean(false)
    private val splashAdManager: AdsManager by lazy {
        AdsManager.getInstance(applicationContext)
    }

    /**
     * Forwards readiness and product-id queries to the abstract hooks, and ignores disconnects,
     * purchase updates, cancellations and errors.
     */
    override fun createBillingConfig(): BillingCallback {
        return object : BillingCallback {
            override fun onBillingReady() {
                this@BaseSplashWithOnboardingActivity.onBillingReady()
            }

            override fun getInAppProductIds(): List<String> {
                return this@BaseSplashWithOnboardingActivity.getInAppIds()
            }

            override fun getSubscriptionProductIds(): List<String> {
                return this@BaseSplashWithOnboardingActivity.getSubscriptionIds()
            }

            /**
             * billingManager comes from the base class; when it is null, no observer is added.
             */
            override fun observeBillingLifecycle() {
                billingManager?.let { lifecycle.addObserver(it) }
            }

            override fun onBillingServiceDisconnected() {}

            override fun onPurchasesUpdated(purchases: List<Purchase>) {}

            override fun onPurchaseCancelled() {}

            override fun onBillingError(code: Int, message: String) {}
        }
    }

    override fun createContentView(): View {
        return binding.root
    }

    /**
     * Runs after the theme is applied and before the launchers are registered and super.onCreate
     * runs.
     */
    open fun onPreSetup() {}
    protected fun getAdSkipped(): Boolean = adSkipped
    protected fun getLanguageRequired(): Boolean = languageRequired
    protected fun getOnboardingRequired(): Boolean = onboardingRequired
    protected fun setAdSkipped(skipped: Boolean) { adSkipped = skipped }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme(R.style.Theme_LanguagePicker_Splash)
        onPreSetup()

        // Registered before super.onCreate. Whatever result the purchase screen returns, the flow
        // continues to the language step.
        purchaseLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { goToLanguage() }

        languageLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            onLanguageSelected()
            goToOnboarding()
        }

        onboardingLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            onOnboardingCompleted()
            goToNextScreen(fromOnboarding = true)
        }

        // The requirement flags are read only after this call and before setupAds, because
        // preloadInterstitialAd depends on languageRequired.
        super.onCreate(savedInstanceState)

        languageRequired = shouldShowLanguage()
        onboardingRequired = shouldShowOnboarding()

        // Ads, UI, timer, then subclass content. The timer started here is replaced by the one
        // onResume starts, since startProgressTimer cancels any existing timer first.
        setupAds()
        bindSplashUi()
        startProgressTimer()
        loadSplashContent()
    }

    override fun onDestroy() {
        purchaseLauncher = null
        languageLauncher = null
        onboardingLauncher = null
        progressTimer?.cancel()
        timerRunning = false
        super.onDestroy()
    }

    /**
     * Stopping the timer while paused means the 15 s cap counts only time spent in the foreground.
     */
    override fun onPause() {
        super.onPause()
        progressTimer?.cancel()
        timerRunning = false
    }

    /**
     * A fresh timer starts from zero progress, so leaving and returning before the delay passes
     * restarts the whole 15 s window.
     */
    override fun onResume() {
        super.onResume()
        if (!minDelayPassed) {
            startProgressTimer()
        }
    }

    /**
     * Once the flow has left SPLASH, the logo, name and bar are hidden so they do not show again
     * if the user comes back here.
     */
    override fun onStop() {
        super.onStop()
        if (stage > SplashStage.SPLASH) {
            hideSplashViews()
        }
    }

    /**
     * A purchase screen is skipped when any product is already owned, when the subclass returns
     * null, or when launching throws; each of these cases goes straight to the language step.
     * Example: nothing is purchased and a class is returned, so the screen opens and its result
     * callback calls goToLanguage.
     */
    private fun launchPurchaseOrNext() {
        if (stage > SplashStage.SPLASH) return
        stage = SplashStage.PURCHASE

        val purchaseClass = if (!isAnyProductPurchased()) getPurchaseActivityClass() else null
        if (purchaseClass != null && purchaseLauncher != null) {
            try {
                purchaseLauncher?.launch(Intent(this, purchaseClass))
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        goToLanguage()
    }

    /**
     * Uses >= so that a repeated call, after the stage has already reached LANGUAGE, does nothing.
     */
    private fun goToLanguage() {
        if (stage >= SplashStage.LANGUAGE) return
        stage = SplashStage.LANGUAGE

        if (languageRequired && languageLauncher != null) {
            if (!launchLanguageScreen()) goToOnboarding()
            return
        }
        goToOnboarding()
    }

    /**
     * Returns true only when launching did not throw; finishSplash runs only after a successful
     * launch.
     */
    private fun launchLanguageScreen(): Boolean {
        return try {
            languageLauncher?.launch(Intent(this, LanguageActivity::class.java))
            finishSplash()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * If the onboarding screen cannot start, the flow skips to the next screen with fromOnboarding
     * false.
     */
    private fun goToOnboarding() {
        if (stage >= SplashStage.ONBOARDING) return
        stage = SplashStage.ONBOARDING

        if (onboardingRequired && onboardingLauncher != null) {
            try {
                onboardingLauncher?.launch(createOnboardingIntent())
            } catch (e: Exception) {
                e.printStackTrace()
                goToNextScreen(fromOnboarding = false)
            }
            return
        }
        goToNextScreen(fromOnboarding = false)
    }

    /**
     * fromOnboarding is true only when this is reached from the onboarding result callback. It
     * ends the chain in one of two ways: it shows the interstitial and opens the main screen from
     * its callback, or it opens the main screen directly and marks the ad as skipped.
     */
    private fun goToNextScreen(fromOnboarding: Boolean) {
        if (stage >= SplashStage.NEXT_SCREEN) return
        stage = SplashStage.NEXT_SCREEN

        if (shouldShowInterstitial()) {
            LayoutPickerFragment.getInstance().showInterstitialAd(
                this,
                { openMainScreen(fromOnboarding) },
                false
            )
        } else {
            adSkipped = true
            openMainScreen(fromOnboarding)
        }
    }

    private fun shouldShowInterstitial(): Boolean {
        // This matches the condition in preloadInterstitialAd, so an interstitial is only shown when
        // one was requested at startup, and only if it has finished loading.
        return languageRequired &&
                isInterstitialEnabled() &&
                !isAnyProductPurchased() &&
                LayoutPickerFragment.getInstance().isLoaded()
    }

    private fun hideSplashViews() {
        binding.lpImgLogo.visibility = View.GONE
        binding.lpTvAppName.visibility = View.GONE
        binding.lpProgressBar.visibility = View.GONE
    }

    /**
     * The items go in as a parcelable list under the key onboarding_items.
     */
    private fun createOnboardingIntent(): Intent {
        return Intent(this, OnboardingActivity::class.java).apply {
            putParcelableArrayListExtra("onboarding_items", getOnboardingItems())
        }
    }

    /**
     * onAdLoaded may arrive before the minimum delay. In that case proceedIfReady does nothing,
     * and the timer path moves on later.
     */
    private fun setupAds() {
        splashAdManager.loadAds(this, "", object : AdsManager.AdsCallback {
            override fun onAdsInitialized() {
                startAds()
            }

            override fun onAdLoaded() {
                proceedIfReady()
            }
        })
        // Covers a manager that is already ready when loadAds is called; adRequested keeps this
        // call and onAdsInitialized from preloading twice.
        if (splashAdManager.isReady()) {
            startAds()
        }
    }

    private fun startAds() {
        if (adRequested.getAndSet(true)) return
        preloadAds()
        preloadInterstitialAd()
    }

    private fun preloadInterstitialAd() {
        if (languageRequired && isInterstitialEnabled()) {
            LayoutPickerFragment.getInstance().loadInterstitialAd(this)
        }
    }

    private fun bindSplashUi() {
        binding.root.applySystemInsets()
        Glide.with(this).load(getLogoResId()).into(binding.lpImgLogo)
        binding.lpTvAppName.setTextAnimated(getString(getAppNameResId()))
    }

    // Runs for at most 15 s and moves on once at least 5 s have elapsed.
    private fun startProgressTimer() {
        // Progress is scaled to the 5 s minimum rather than the 15 s cap, so the bar fills at 5 s
        // while the timer may keep running until the ad loads. Example: at 2500 ms elapsed the bar
        // shows 50.
        binding.lpProgressBar.max = 100
        binding.lpProgressBar.progress = 0

        progressTimer?.cancel()
        progressTimer = object : CountDownTimer(15000L, TICK_INTERVAL_MS) {
            override fun onTick(millisUntilFinished: Long) {
                if (!timerRunning || isFinishing || isDestroyed) return
                // Example: at millisUntilFinished = 10000, elapsed is 5000 and the flow continues
                // once the ad has loaded.
                val elapsedTime = 15000L - millisUntilFinished
                binding.lpProgressBar.progress = (elapsedTime * 100 / 5000L).toInt()
                // The timer stops here only when both the delay and the ad are ready; otherwise
                // the bar sits full and ticks continue.
                if (elapsedTime >= 5000L && splashAdManager.isLoaded()) {
                    cancel()
                    onMinDelayPassed()
                }
            }

            override fun onFinish() {
                // onMinDelayPassed may already call launchPurchaseOrNext through proceedIfReady;
                // the call below then returns at its stage check.
                if (!timerRunning || isFinishing || isDestroyed) return
                onMinDelayPassed()
                // At 15 s the flow moves on without the ad.
                launchPurchaseOrNext()
            }
        }.start()
        timerRunning = true
    }

    /**
     * Called from a tick when the ad is ready, or from onFinish. Hiding the bar and clearing
     * timerRunning here turn any later tick into a no-op.
     */
    private fun onMinDelayPassed() {
        minDelayPassed = true
        timerRunning = false
        binding.lpProgressBar.visibility = View.GONE
        proceedIfReady()
    }

    /**
     * Both the timer path and the ad-loaded callback call this. If either condition is still false,
     * nothing happens yet: the timer's next tick tries again, and at 15 s it moves on anyway.
     */
    private fun proceedIfReady() {
        if (minDelayPassed && splashAdManager.isLoaded() && !isFinishing && !isDestroyed) {
            launchPurchaseOrNext()
        }
    }

    /**
     * Called from the billing callback once billing is ready.
     */
    abstract fun onBillingReady()

    abstract fun shouldShowLanguage(): Boolean

    abstract fun shouldShowOnboarding(): Boolean

    abstract fun getInAppIds(): List<String>

    abstract fun getSubscriptionIds(): List<String>

    abstract fun isInterstitialEnabled(): Boolean

    /**
     * Returning null skips the purchase screen.
     */
    abstract fun getPurchaseActivityClass(): Class<out Activity>?

    abstract fun getLogoResId(): Int

    abstract fun getAppNameResId(): Int

    abstract fun getOnboardingItems(): ArrayList<OnboardingItem>

    abstract fun preloadAds()

    abstract fun loadSplashContent()

    /**
     * Receives true only when onboarding was shown and returned a result.
     */
    abstract fun openMainScreen(fromOnboarding: Boolean)

    abstract fun onLanguageSelected()
    abstract fun onOnboardingCompleted()
    /**
     * Called right after the language screen is launched, before its result arrives.
     */
    abstract fun finishSplash()

    /**
     * Order matters: the guards compare stages by declaration order, so reordering them changes
     * which steps may run.
     */
    private enum class SplashStage {
        SPLASH, PURCHASE, LANGUAGE, ONBOARDING, NEXT_SCREEN
    }
}
