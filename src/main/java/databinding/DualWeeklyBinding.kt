/*
 * Wraps the inflated dual_weekly layout, turning every listed id into a typed, non-null property
 * as the object is built, so a missing or mistyped view fails during construction. The direct and
 * trial properties form two parallel sets, each with a radio button, title, subtitle, price, guide
 * and sub line. The loading overlay comes wrapped in LayoutLoadingBinding, and only inflate can
 * build the object.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lanbenix.billing.R

/** View binding of layout dual_weekly. */
class DualWeeklyBinding private constructor(val root: View) {
    /**
     * The view behind this id is bound as a LottieAnimationView; if the layout holds another type,
     * the cast at this assignment throws a ClassCastException during construction.
     */
    val ivHeader: LottieAnimationView = root.bind(R.id.ivHeader)
    val ivBackground: ImageView = root.bind(R.id.ivBackground)
    /**
     * Only the included layout's root is looked up here; LayoutLoadingBinding keeps no child views
     * of its own.
     */
    val llLoading = LayoutLoadingBinding(root.bind(R.id.llLoading))
    val clBannerPurchase: View = root.bind(R.id.clBannerPurchase)
    val rowDirect: View = root.bind(R.id.rowDirect)
    val rowTrial: View = root.bind(R.id.rowTrial)
    val scrollView: View = root.bind(R.id.scrollView)
    val view: View = root.bind(R.id.view)
    val btnClose: View = root.bind(R.id.btnClose)
    val layoutContent: View = root.bind(R.id.layoutContent)
    val tvBestOffer: View = root.bind(R.id.tvBestOffer)
    val btnPurchase: TextView = root.bind(R.id.btnPurchase)
    val swEnableFreeTrial: CompoundButton = root.bind(R.id.swEnableFreeTrial)
    val rbDirect: RadioButton = root.bind(R.id.rbDirect)
    val rbTrial: RadioButton = root.bind(R.id.rbTrial)
    val tvDirectTitle: TextView = root.bind(R.id.tvDirectTitle)
    val tvDirectSubtitle: TextView = root.bind(R.id.tvDirectSubtitle)
    val tvDirectPrice: TextView = root.bind(R.id.tvDirectPrice)
    val tvTrialTitle: TextView = root.bind(R.id.tvTrialTitle)
    val tvTrialSubtitle: TextView = root.bind(R.id.tvTrialSubtitle)
    val tvTrialPrice: TextView = root.bind(R.id.tvTrialPrice)
    val tvGuideDirect: TextView = root.bind(R.id.tvGuideDirect)
    val tvSub2Direct: TextView = root.bind(R.id.tvSub2Direct)
    val tvGuideTrial: TextView = root.bind(R.id.tvGuideTrial)
    val tvSub2Trial: TextView = root.bind(R.id.tvSub2Trial)
    val tvSub3: TextView = root.bind(R.id.tvSub3)
    val tvPolicy: TextView = root.bind(R.id.tvPolicy)
    val tvMessageTrial: TextView = root.bind(R.id.tvMessageTrial)
    val tvTitle: TextView = root.bind(R.id.tvTitle)
    val rvPlans: RecyclerView = root.bind(R.id.rvPlans)

    companion object {
        // Inflated without a parent; the caller adds root to its window or container.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = DualWeeklyBinding(inflater.inflate(R.layout.dual_weekly, null, false))
    }
}
