package databinding

import android.view.View

/** The included loading overlay (layout bl_loading) of the paywalls. */
class LayoutLoadingBinding(val root: View)

/** A view of a bound layout, which always holds it. */
internal fun <T : View> View.bind(id: Int): T = findViewById<T>(id)!!
