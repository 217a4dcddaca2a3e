/*
 * Tests OfferResolver on hand-built ProductDetails. Every subscription offer ends in the same
 * weekly 9.99 phase: a base plan with no offer id, a one-week free trial, and a two-month intro
 * price. The tests check which offer each resolver picks for a product and a tag. They also check
 * which pricing phase supplies the recurring price, the trial length and the intro price, period
 * and cycle count.
 */
package com.lanbenix.billing.model

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfferResolverTest {
    /**
     * Each phase is priced in USD, and its period is an ISO 8601 duration such as P1W. In these
     * fixtures the last, recurring phase always has 0 cycles.
     */
    private fun phase(price: String, micros: Long, period: String, cycles: Int) = PricingPhase(price, micros, "USD", period, cycles)

    /**
     * The offer id is also its only tag and is built into the token, so the base plan, which has a
     * null id, gets "token-null". The assertions recognise the base plan by that token.
     */
    private fun offer(id: String?, vararg phases: PricingPhase) = ProductDetails.SubscriptionOfferDetails(
        "weekly", id, listOfNotNull(id), "token-$id", ProductDetails.PricingPhases(phases.toList()))

    /**
     * Products built here have no one-time offer; their subscription offers keep the order given.
     */
    private fun product(id: String, vararg offers: ProductDetails.SubscriptionOfferDetails) = ProductDetails(id, "subs", null, offers.toList())

    private val base = offer(null, phase("\$9.99", 9_990_000, "P1W", 0))
    private val trial = offer("trial", phase("Free", 0, "P1W", 1), phase("\$9.99", 9_990_000, "P1W", 0))
    private val intro = offer("intro", phase("\$1.99", 1_990_000, "P1M", 2), phase("\$9.99", 9_990_000, "P1W", 0))

    @Test
    fun theTrialOfferGivesItsLengthAndTheRecurringPrice() {
        // The trial offer is listed last yet is still found. Its price comes from the recurring
        // 9.99 phase rather than the free one, and its P1W period reads as 7 days.
        val request = OfferResolver.findTrialOffer(product("p", base, intro, trial), null)!!
        assertEquals("token-trial", request.offerToken)
        assertEquals("\$9.99", request.price)
        assertTrue(request.hasTrial)
        assertEquals(7, request.trialPeriod!!.days)
        // A tag that matches no offer gives null. So does a product whose offers have no free
        // phase, and so does a null product.
        assertNull(OfferResolver.findTrialOffer(product("p", base, trial), "other"))
        assertNull(OfferResolver.findTrialOffer(product("p", base, intro), null))
        assertNull(OfferResolver.findTrialOffer(null, null))
    }

    @Test
    fun buildOfferTakesTheTaggedOfferElseTheBasePlan() {
        val details = product("p", trial, base, intro)
        // With no tag the base plan wins, even though the trial offer comes before it in the list.
        assertEquals("token-null", OfferResolver.buildOffer(details, null)!!.offerToken)
        val introOffer = OfferResolver.buildOffer(details, "intro")!!
        assertTrue(introOffer.hasIntroPrice)
        assertFalse(introOffer.hasTrial)
        assertEquals("\$1.99", introOffer.introPrice)
        // The intro offer's P1M period is read as 30 days. Its 2 cycles and the 1.99 price come
        // from the first phase, and the 9.99 price comes from the last phase.
        assertEquals(30, introOffer.introPeriod!!.days)
        assertEquals(2, introOffer.introCycles)
        assertEquals("\$9.99", introOffer.price)

        // A one-time product gives a request with no offer token, priced from its one-time offer
        // details.
        val oneTime = ProductDetails("one", "inapp", ProductDetails.OneTimePurchaseOfferDetails("\$49.99", 49_990_000, "USD"), null)
        assertEquals(PurchaseRequest(oneTime, null, "\$49.99"), OfferResolver.buildOffer(oneTime, null))
        assertNull(OfferResolver.buildOffer(product("empty"), null))
        assertNull(OfferResolver.buildOffer(null, null))
    }

    @Test
    fun buildDirectTakesTheFirstIdWithDetails() {
        // "x" has no entry and "a" maps to null, so "b" is the first id that has details; "c" is
        // never reached.
        val details = mapOf("a" to null, "b" to product("b", base), "c" to product("c", base))
        assertEquals("b", OfferResolver.buildDirect(listOf("x", "a", "b", "c"), details, null)!!.productDetails.productId)
        assertNull(OfferResolver.buildDirect(listOf("x", "a"), details, null))
    }
}
