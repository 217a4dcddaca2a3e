package vn.dravatra.background.removebg.propurchase

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.adsmodule.AdsConfig
import cutewallpapersstudio.auto.background.eraser.R
import host.PlayStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import premium.PremiumPreferences
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProPurchaseActivityTest {

    @After
    fun storeBackToUnpaid() = PlayStore.reset()

    private fun open(): ProPurchaseActivity = Robolectric.buildActivity(ProPurchaseActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /**
     * The !! turns a missing view into an immediate NullPointerException at the lookup.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    private fun buy(activity: Activity) {
        activity.view<View>(R.id.btnPurchase).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsBothPlansWithTheCataloguePrices() {
        val activity = open()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.rowTrial).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.rowDirect).visibility)
        assertEquals("3-day free trial", activity.text(R.id.tvTrialTitle))
        assertEquals("then \$14.99/week", activity.text(R.id.tvTrialPrice))
        assertEquals("\$11.99/week", activity.text(R.id.tvDirectPrice))
        assertEquals("Start free trial", activity.text(R.id.btnPurchase))
        // One list row per entry of ProPurchaseActivity.purchaseFeatures.
        assertEquals(ProPurchaseActivity.purchaseFeatures.size, activity.view<RecyclerView>(R.id.rvPlans).adapter!!.itemCount)

        // The switch only selects a plan; back is ignored; close leaves.
        activity.view<CompoundButton>(R.id.swEnableFreeTrial).isChecked = false
        // Setting isChecked from code fires the switch's change listener just as a tap does, which
        // is what relabels the button.
        assertEquals("Continue", activity.text(R.id.btnPurchase))
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.view<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnpaidPurchaseLeavesPremiumOff() {
        val activity = open()
        buy(activity)
        assertFalse(activity.isFinishing)
        assertFalse(PremiumPreferences.isPremium(activity))
        assertFalse(AdsConfig.isPremium)
        assertTrue(activity.view<View>(R.id.btnPurchase).isEnabled)
    }

    @Test
    fun aPaidPurchaseStoresPremiumAndReturnsOk() {
        PlayStore.set("paid", true)
        val activity = open()
        buy(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Premium is checked in two places, the stored preference and AdsConfig.isPremium, and a
        // paid purchase must set both.
        assertTrue(PremiumPreferences.isPremium(activity))
        assertTrue(AdsConfig.isPremium)
        assertEquals(activity.getString(R.string.you_have_successfully_purchased_the_subscription), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBillingErrorShowsTheDialogWhoseOkCloses() {
        PlayStore.set("available", false)
        val activity = open()
        assertEquals(View.GONE, activity.view<View>(R.id.rowTrial).visibility)
        assertFalse(activity.view<View>(R.id.btnPurchase).isEnabled)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets anything the OK click posts run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
