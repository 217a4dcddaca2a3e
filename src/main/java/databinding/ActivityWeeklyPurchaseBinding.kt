/*
 * Inflates activity_weekly_purchase with no parent, then fetches each view by id through root.bind
 * into a typed field at construction. The included loading layout is wrapped in a
 * LayoutLoadingBinding of its own.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.billing.R

/** View binding of layout activity_weekly_purchase. */
class ActivityWeeklyPurchaseBinding private constructor(val root: View) {
    val ivBackground: ImageView = root.bind(R.id.ivBackground)
    val tvTitle: TextView = root.bind(R.id.tvTitle)
    val tvTermsPrivacy: TextView = root.bind(R.id.tvTermsPrivacy)
    val tvPrice: TextView = root.bind(R.id.tvPrice)
    val tvPriceDetail: TextView = root.bind(R.id.tvPriceDetail)
    val tvDescription: TextView = root.bind(R.id.tvDescription)
    val llContainer: View = root.bind(R.id.llContainer)
    val ivBadge: View = root.bind(R.id.ivBadge)
    val scrollView: View = root.bind(R.id.scrollView)
    val view: View = root.bind(R.id.view)
    /**
     * Children of the loading layout are reached through this nested binding.
     */
    val llLoading = LayoutLoadingBinding(root.bind(R.id.llLoading))
    val btnClose: View = root.bind(R.id.btnClose)
    val btnBuy: TextView = root.bind(R.id.btnBuy)
    val rvFeatures: RecyclerView = root.bind(R.id.rvFeatures)

    companion object {
        // @JvmStatic lets Java call ActivityWeeklyPurchaseBinding.inflate(...) without going
        // through Companion.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityWeeklyPurchaseBinding(inflater.inflate(R.layout.activity_weekly_purchase, null, false))
    }
}
