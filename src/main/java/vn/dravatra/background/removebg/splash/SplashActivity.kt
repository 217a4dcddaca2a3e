/*
 * Splash screen built on the base onboarding activity, which supplies branding, three onboarding
 * pages and product IDs. Stored flags in AppDataStore decide whether the language picker and
 * onboarding appear, and the selection and completion callbacks set those flags. When content
 * loads, the screen seeds premium state from preferences, initializes feature helpers and starts a
 * remote config fetch whose values go to the ad managers. When billing is ready, live purchase
 * state replaces the stored premium flag, and the splash then hands off to MainActivity.
 */
package vn.dravatra.background.removebg.splash

import android.app.Activity
import android.content.Intent

import com.lanbenix.adsmodule.AdsConfig
import com.lanbenix.adsmodule.AdsManager
import com.lanbenix.adsmodule.SplashAdsManager
import com.lanbenix.billing.PurchaseStore
import com.lanbenix.languagepicker.model.OnboardingItem
import com.lanbenix.languagepicker.splash.BaseSplashWithOnboardingActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.solvenor.catcamera.utils.AdsExitConfig
import com.solvenor.catcamera.utils.AppDataStore
import com.solvenor.catcamera.utils.CameraHelper
import com.solvenor.catcamera.utils.Feature
import com.solvenor.pastephoto.utils.PastePhotoHelper
import com.solvenor.photoediter.utils.PhotoEditorHelper

import cutewallpapersstudio.auto.background.eraser.R

import premium.PremiumPreferences
import startup.StartupHelper

import vn.dravatra.background.removebg.MainActivity
import vn.dravatra.background.removebg.propurchase.ProPurchaseActivity

class SplashActivity : BaseSplashWithOnboardingActivity() {

    override fun getLogoResId(): Int = com.darsh.multipleimageselect.R.mipmap.ic_launcher

    override fun getAppNameResId(): Int = com.darsh.multipleimageselect.R.string.app_name

    /**
     * Shown until onLanguageSelected stores the flag; onboarding follows the same pattern through
     * onOnboardingCompleted.
     */
    override fun shouldShowLanguage(): Boolean = !AppDataStore.isLanguageSelected()

    override fun shouldShowOnboarding(): Boolean = !AppDataStore.isOnboardingCompleted()

    override fun getInAppIds(): List<String> = ProPurchaseActivity.oneTimeProductIds

    /**
     * Trial IDs are appended to the subscription IDs, so two subscription IDs and one trial ID
     * give a list of three.
     */
    override fun getSubscriptionIds(): List<String> = ProPurchaseActivity.subscriptionProductIds + ProPurchaseActivity.trialProductIds

    override fun isInterstitialEnabled(): Boolean = true

    /**
     * Builds a fresh list on each call, resolving text through getString so it follows the current
     * locale.
     */
    override fun getOnboardingItems(): ArrayList<OnboardingItem> = arrayListOf(
            OnboardingItem(
                getString(R.string.onboarding_remove_background),
                getString(R.string.remove_unwanted_background_from_image_easily),
                R.drawable.onboarding_1
            ),
            OnboardingItem(
                getString(R.string.onboarding_change_background),
                getString(R.string.instantly_using_smart_ai),
                R.drawable.onboarding_2
            ),
            OnboardingItem(
                getString(R.string.onboarding_auto_object_remove),
                getString(R.string.use_ai_powered),
                R.drawable.onboarding_3
            )
        )

    override fun getPurchaseActivityClass(): Class<out Activity> = ProPurchaseActivity::class.java

    override fun preloadAds() {
        // Uses the stored premium flag, which onBillingReady later overwrites with live purchase
        // results.
        showSplashAd(this, PremiumPreferences.isPremium(this))
    }

    override fun loadSplashContent() {
        // Seeds the ad premium flag from preferences before any helper is initialized.
        AdsConfig.isPremium = PremiumPreferences.isPremium(this)

        Feature.getInstance().init(this)
        PhotoEditorHelper.getInstance().init(this)
        CameraHelper.init(this)
        PastePhotoHelper.init(this)
        // The fetch finishes asynchronously, so its values reach the ad managers later through
        // applyRemoteConfig.
        fetchRemoteConfig()
        StartupHelper.init(this)
    }

    override fun onBillingReady() {
        // The ad flag and the stored preference both mirror isAnyProductPurchased, and product
        // details are observed only for users who have bought nothing.
        AdsConfig.isPremium = isAnyProductPurchased()
        PremiumPreferences.setPremium(this, isAnyProductPurchased())
        if (!isAnyProductPurchased()) {
            // If observeProductDetails returns null, nothing is observed; otherwise the observer
            // is tied to this activity's lifecycle.
            observeProductDetails()?.observe(this) {
                onPurchaseInfo(it)
            }
        }
    }

    override fun onLanguageSelected() {
        AppDataStore.setLanguageSelected(true)
    }

    override fun onOnboardingCompleted() {
        AppDataStore.setOnboardingCompleted(true)
    }

    override fun openMainScreen(fromOnboarding: Boolean) {
        // fromOnboarding is ignored, and the splash finishes so that Back does not return to it.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun finishSplash() {
        // No-op
    }

    private fun showSplashAd(activity: Activity, hasPurchased: Boolean) {
        // Both callback arguments are ignored, so the ad outcome does not change the flow here.
        SplashAdsManager.showSplashAd(activity, false, true, hasPurchased) { _, _ -> }
    }

    private fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // With these defaults, getLong and getBoolean still return values when no fetch has
        // succeeded.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) {
                // This runs whether the fetch succeeded or failed, so defaults or the last
                // activated values are applied.
                applyRemoteConfig(remoteConfig, it)
            }
    }

    private fun onPurchaseInfo(it: Any?) {
        // A value that is not a map throws ClassCastException here.
        PurchaseStore.updateProductDetails(it as Map<String?, Any?>)
    }

    companion object {
        private const val timeShowDialogKey = "time_show_dialog"
        private const val showAdsExitKey = "v26_background_eraser_show_ads_exit"

        private fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig, task: Task<Boolean>) {
            val timeShowDialogValue = remoteConfig.getLong(timeShowDialogKey)
            AdsManager.getInstance().setTimeShowDialog(timeShowDialogValue)

            val showAdsExitValue = remoteConfig.getBoolean(showAdsExitKey)
            AdsExitConfig.getInstance().setShowAdsExit(showAdsExitValue)
        }
    }
}
