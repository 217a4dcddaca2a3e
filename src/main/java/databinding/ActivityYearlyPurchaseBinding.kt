/*
 * Wraps the inflated activity_yearly_purchase layout. Each listed id becomes a typed, non-null
 * property while the object is built, so a layout that lacks an id or holds another view type
 * fails at once rather than at first use. Only inflate can build it, and the included loading
 * overlay comes wrapped in its own LayoutLoadingBinding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lanbenix.billing.R

/** View binding of layout activity_yearly_purchase. */
class ActivityYearlyPurchaseBinding private constructor(val root: View) {
    /**
     * Property initializers run top to bottom inside the constructor, and the !! in bind turns a
     * missing id into a NullPointerException here.
     */
    val imgBanner: ImageView = root.bind(R.id.imgBanner)
    val animationView: LottieAnimationView = root.bind(R.id.animationView)
    val tvTitle: TextView = root.bind(R.id.tvTitle)
    val tvTerms: TextView = root.bind(R.id.tvTerms)
    val tvMessageTrial: TextView = root.bind(R.id.tvMessageTrial)
    val tvGuideWeekly: TextView = root.bind(R.id.tvGuideWeekly)
    val tvSub2Weekly: TextView = root.bind(R.id.tvSub2Weekly)
    val tvGuideYearly: TextView = root.bind(R.id.tvGuideYearly)
    val tvSub2Yearly: TextView = root.bind(R.id.tvSub2Yearly)
    val llBannerContainer: View = root.bind(R.id.llBannerContainer)
    val ivIcon: View = root.bind(R.id.ivIcon)
    val scrollView: View = root.bind(R.id.scrollView)
    val view: View = root.bind(R.id.view)
    val llLoading = LayoutLoadingBinding(root.bind(R.id.llLoading))
    val clBannerPurchase: View = root.bind(R.id.clBannerPurchase)
    val btnBack: View = root.bind(R.id.btnBack)
    val rbWeekly: RadioButton = root.bind(R.id.rbWeekly)
    val rbYearly: RadioButton = root.bind(R.id.rbYearly)
    val rgPlan: RadioGroup = root.bind(R.id.rgPlan)
    val btnPurchase: TextView = root.bind(R.id.btnPurchase)
    val swEnableFreeTrial: CompoundButton = root.bind(R.id.swEnableFreeTrial)
    val rvFeatures: RecyclerView = root.bind(R.id.rvFeatures)

    companion object {
        // Inflates with no parent, so root comes back unattached and its layout_ attributes stay
        // unapplied until something adds it to a container.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityYearlyPurchaseBinding(inflater.inflate(R.layout.activity_yearly_purchase, null, false))
    }
}
