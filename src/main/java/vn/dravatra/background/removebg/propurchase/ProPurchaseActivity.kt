/*
 * Shows a paywall that sells weekly, yearly and one-time premium products, building on the
 * dual-weekly purchase screen it inherits. The companion lists supply the product ids and feature
 * rows that the base class asks for through the overridden getters. When billing reports back,
 * premium state is written both to AdsConfig and to PremiumPreferences, so ad logic and stored
 * settings agree. A successful purchase closes the screen with RESULT_OK, while a billing error
 * blocks the user with a dialog until they dismiss it.
 */
package vn.dravatra.background.removebg.propurchase

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.lanbenix.adsmodule.AdsConfig
import com.lanbenix.billing.PurchaseStore
import com.lanbenix.billing.ui.DualWeeklyPurchaseActivity
import com.lanbenix.billing.ui.Feature
import cutewallpapersstudio.auto.background.eraser.R
import premium.PremiumPreferences

class ProPurchaseActivity : DualWeeklyPurchaseActivity() {

    companion object {
        /**
         * These ids are appended to the inherited extra ids by getExtraProductIds.
         */
        val subscriptionProductIds = listOf(
            "premium_weekly",
            "premium_yearly_discount",
            "premium_yearly_discount_2",
            "premium_yearly"
        )
        val oneTimeProductIds = listOf("product_one_time")

        // The inherited weekly plans plus the 3-day weekly trial product.
        val trialProductIds = DualWeeklyPurchaseActivity.noTrialProductIds +
                "weekly_trial3d_2026"

        /**
         * Handed to the base class through getPlanItems; the first entry uses zero for both
         * resource ids.
         */
        val purchaseFeatures = listOf(
            Feature(0, 0, false),
            Feature(
                R.drawable.ic_eraser_pro_purchase,
                R.string.iap_remove_backgrounds_without_limits,
                true
            ),
            Feature(
                R.drawable.ic_ai_pro_purchase,
                R.string.iap_get_precise_cutout_results,
                true
            ),
            Feature(
                R.drawable.ic_update_pro_purchase,
                R.string.iap_edit_photos_without_limits,
                true
            ),
            Feature(
                R.drawable.ic_no_ads_pro_purchase,
                R.string.iap_enjoy_ad_free_experience,
                false
            )
        )
    }

    override fun getInAppProductIds(): List<String> = oneTimeProductIds
    /**
     * Inherited ids come first, so for example one inherited id plus these four yields five, with
     * the subscriptions last.
     */
    override fun getExtraProductIds(): List<String> =
        super.getExtraProductIds() + subscriptionProductIds
    override fun getPlanItems(): List<Feature> = purchaseFeatures
    override fun shouldAnimatePulse(): Boolean = true

    /**
     * The views are hidden only after super.onCreate, because the layout must exist first. A
     * missing id yields null and is skipped, and INVISIBLE still keeps each view's layout space.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide the inherited purchase widgets that this screen does not use.
        listOf(
            R.id.rowDirect,
            R.id.rowTrial,
            R.id.btnPurchase,
            R.id.swEnableFreeTrial
        ).forEach { findViewById<View?>(it)?.visibility = View.INVISIBLE }
        // Back presses are ignored on this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // An enabled callback with an empty body consumes every back press.
            override fun handleOnBackPressed() {}
        })
    }

    override fun onPurchaseFlowEnded() {
        AdsConfig.isPremium = isPurchased()

        PremiumPreferences.setPremium(this, isPurchased())

        // When a source is returned, each emitted product-details value is forwarded to
        // PurchaseStore for as long as this activity's lifecycle allows.
        observeProductDetails()?.observe(this) { PurchaseStore.updateProductDetails(it) }
    }

    /**
     * The purchases argument is not read; the outcome depends only on isPurchased(), and when it
     * is false the screen stays open.
     */
    override fun onPurchaseComplete(billingResult: BillingResult, purchases: List<Purchase>?) {
        val hasAnyPurchases = isPurchased()

        if(hasAnyPurchases) {
            PremiumPreferences.setPremium(this, hasAnyPurchases)
            AdsConfig.isPremium = hasAnyPurchases
            // The result is set before finish so the calling screen receives RESULT_OK.
            setResult(RESULT_OK)
            finish()

            Toast.makeText(
                this,
                R.string.you_have_successfully_purchased_the_subscription,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * errorCode and message are ignored; because the dialog cannot be cancelled, only OK dismisses
     * it, and OK also closes the activity.
     */
    override fun onBillingError(errorCode: Int, message: String) {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setCancelable(false)
            .setTitle(R.string.purchase_error)
            .setMessage(R.string.purchase_error_note)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .create()
            .show()
    }
}
