package com.lanbenix.billing.remoteconfig

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** The paywall's Remote Config: which direct product it sells. */
object RemoteConfigHelper {
    private const val DIRECT_PRODUCT_KEY = "direct_product_id"

    fun activate(context: Context) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** The configured id when it is one of [productIds], else the first of them. */
    fun getProductId(context: Context, productIds: List<String>): String =
        FirebaseRemoteConfig.getInstance().getString(DIRECT_PRODUCT_KEY).takeIf { it in productIds }
            ?: productIds.firstOrNull().orEmpty()
}
