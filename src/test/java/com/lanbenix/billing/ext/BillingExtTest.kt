package com.lanbenix.billing.ext

import com.android.billingclient.api.ProductDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingExtTest {

    @Test
    fun trialDaysReadTheIsoPeriod() {
        assertEquals(3, TrialDaysParser.parse("P3D"))
        assertEquals(14, TrialDaysParser.parse("P2W"))
        assertEquals(30, TrialDaysParser.parse("P1M"))
        assertEquals(0, TrialDaysParser.parse(null))
        assertEquals(0, TrialDaysParser.parse(""))
        assertEquals(0, TrialDaysParser.parse("3 days"))
    }

    @Test
    fun priceTextComesFromTheRecurringPrice() {
        val context = RuntimeEnvironment.getApplication()
        val yearly = ProductDetails("y", "subs", null, listOf(
            ProductDetails.SubscriptionOfferDetails("yearly", "trial", listOf("trial"), "t", ProductDetails.PricingPhases(listOf(
                ProductDetails.PricingPhase("Free", 0, "USD", "P3D", 1), ProductDetails.PricingPhase("\$39.99", 39_990_000, "USD", "P1Y", 0)))),
            ProductDetails.SubscriptionOfferDetails("yearly", null, emptyList(), "b", ProductDetails.PricingPhases(listOf(
                ProductDetails.PricingPhase("\$52.00", 52_000_000, "USD", "P1Y", 0))))))
        val amount = yearly.getPriceAmountAndCurrency()!!
        assertEquals(52_000_000L to "USD", amount)
        assertEquals("Yearly \$52.00 (1.00 USD/week)", context.getPriceWithDecimalFormat("\$52.00", amount))
        assertEquals("3 days free, then \$9.99/week", context.getPriceTrialWithFormat("\$9.99", 3))
        assertNull(ProductDetails("n", "subs", null, emptyList()).getPriceAmountAndCurrency())
    }
}
