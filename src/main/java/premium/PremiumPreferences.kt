package premium

import android.content.Context

/** The stored premium flag: the paywalls write it, the main screen reads it. */
object PremiumPreferences {
    private const val PREFS = "premium"
    private const val KEY_PREMIUM = "is_premium"

    @JvmStatic
    fun isPremium(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false)

    @JvmStatic
    fun setPremium(context: Context, premium: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PREMIUM, premium).apply()
    }
}
