/*
 * Helpers for paywall text: clickable terms and privacy spans, opening their links, and reading
 * and formatting prices from ProductDetails. getPriceWithDecimalFormat divides yearly micros by
 * 52,000,000 to get a weekly amount: 52,000,000 micros formats as 1.00.
 */
package com.lanbenix.billing.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.android.billingclient.api.ProductDetails
import com.lanbenix.billing.R
import java.text.DecimalFormat

/** This text with [termsText] and [privacyText] turned into links in [linkColor]. */
fun String.buildLinkText(
    termsText: String,
    privacyText: String,
    linkColor: Int,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
): CharSequence = SpannableString(this).apply {
    link(termsText, linkColor, onTermsClick)
    link(privacyText, linkColor, onPrivacyClick)
}

private fun SpannableString.link(part: String, color: Int, onClick: () -> Unit) {
    // indexOf finds only the first occurrence. If the part is absent, no span is set and that text
    // stays plain.
    val start = indexOf(part)
    if (start < 0) return
    // The TextView showing this text needs LinkMovementMethod for these clicks to fire.
    // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its ends.
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
        override fun updateDrawState(paint: TextPaint) {
            paint.color = color
            paint.isUnderlineText = true
        }
    }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun Activity.openTerms() = openLink(R.string.bl_terms_url)

fun Activity.openPrivacyPolicy() = openLink(R.string.bl_privacy_url)

private fun Activity.openLink(url: Int) {
    // runCatching swallows failures such as ActivityNotFoundException when no app can open the
    // link.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(url)))) }
}

/** The recurring price in micros and its currency: the one-time price, else the base plan's. */
fun ProductDetails.getPriceAmountAndCurrency(): Pair<Long, String>? =
    oneTimePurchaseOfferDetails?.let { it.priceAmountMicros to it.priceCurrencyCode }
        ?: subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.pricingPhases?.pricingPhaseList?.lastOrNull()
            ?.let { it.priceAmountMicros to it.priceCurrencyCode }

/** The yearly price with what it comes to a week. */
fun Context.getPriceWithDecimalFormat(price: String, amount: Pair<Long, String>): String =
    getString(R.string.bl_label_price_yearly, price, DecimalFormat("0.00").format(amount.first / 52_000_000.0), amount.second)

/**
 * trialDays comes before price in the format arguments, unlike the yearly label's argument order.
 */
fun Context.getPriceTrialWithFormat(price: String, trialDays: Int): String =
    getString(R.string.bl_label_price_weekly_trial, trialDays, price)

object BillingExt {
    // Takes the first offer as listed, which may be a trial or the base plan. Returns null when
    // the product has no subscription offers.
    fun getSubscriptionOffer(productDetails: ProductDetails): ProductDetails.SubscriptionOfferDetails? =
        productDetails.subscriptionOfferDetails?.firstOrNull()
}
