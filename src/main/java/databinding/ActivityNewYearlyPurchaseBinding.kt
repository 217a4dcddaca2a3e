/*
 * Inflates activity_new_yearly_purchase with no parent. It then looks up each view by id through
 * root.bind, once, at construction, so callers work with typed fields. The included loading layout
 * is wrapped in its own LayoutLoadingBinding. Because the root has no parent when inflated, the
 * caller attaches it itself, for example with setContentView(binding.root).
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

/** View binding of layout activity_new_yearly_purchase. */
class ActivityNewYearlyPurchaseBinding private constructor(val root: View) {
    val animBanner: LottieAnimationView = root.bind(R.id.animBanner)
    val ivBanner: ImageView = root.bind(R.id.ivBanner)
    val tvTitle: TextView = root.bind(R.id.tvTitle)
    val tvLegal: TextView = root.bind(R.id.tvLegal)
    val tvWeeklyPrice: TextView = root.bind(R.id.tvWeeklyPrice)
    val tvYearlyPrice: TextView = root.bind(R.id.tvYearlyPrice)
    val tvGuideYearly: TextView = root.bind(R.id.tvGuideYearly)
    val tvSub2Yearly: TextView = root.bind(R.id.tvSub2Yearly)
    val tvGuideWeekly: TextView = root.bind(R.id.tvGuideWeekly)
    val tvSub2Weekly: TextView = root.bind(R.id.tvSub2Weekly)
    val tvTrialDays: TextView = root.bind(R.id.tvTrialDays)
    val tvThen: TextView = root.bind(R.id.tvThen)
    val tvMessageTrial: TextView = root.bind(R.id.tvMessageTrial)
    val llPlanLeft: View = root.bind(R.id.llPlanLeft)
    val llPlanRight: View = root.bind(R.id.llPlanRight)
    /**
     * The loading sub-layout gets its own binding over that view, so its children are reached
     * through llLoading.
     */
    val llLoading = LayoutLoadingBinding(root.bind(R.id.llLoading))
    val clBannerPurchase: View = root.bind(R.id.clBannerPurchase)
    val scrollView: View = root.bind(R.id.scrollView)
    val view: View = root.bind(R.id.view)
    val btnBack: View = root.bind(R.id.btnBack)
    val rbWeekly: RadioButton = root.bind(R.id.rbWeekly)
    val rbYearly: RadioButton = root.bind(R.id.rbYearly)
    val btnPurchase: TextView = root.bind(R.id.btnPurchase)
    val swEnableFreeTrial: CompoundButton = root.bind(R.id.swEnableFreeTrial)
    val rvFeatures: RecyclerView = root.bind(R.id.rvFeatures)

    companion object {
        // @JvmStatic lets Java call ActivityNewYearlyPurchaseBinding.inflate(...) without going
        // through Companion.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityNewYearlyPurchaseBinding(inflater.inflate(R.layout.activity_new_yearly_purchase, null, false))
    }
}
