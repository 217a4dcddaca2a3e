/*
 * A gift-box label that opens the discount offer when tapped and can show the offer's time left.
 * setShowCountdown starts or stops a self-reposting tick, which redraws the label about once a
 * second from DiscountUtils. It puts the plain label back when the countdown stops.
 */
package com.lanbenix.billing.view

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.lanbenix.billing.R
import utils.DiscountUtils

/**
 * The floating gift box that opens the discount offer; it can count down the offer's time left.
 */
class GiftBoxFloatingView(context: Context, parent: ViewGroup, onClick: () -> Unit) : TextView(context) {
    private var showCountdown = false
    private val tick = object : Runnable {
        override fun run() {
            // Milliseconds become whole seconds, floored at 0 so an expired offer shows zeros; 3
            // 725 000 ms gives 3725 s, shown as 1 h, 2 min, 5 s. Hours are not capped.
            val seconds = maxOf(0L, DiscountUtils.getTimeLeft() / 1000)
            text = context.getString(R.string.bl_gift_countdown, seconds / 3600, seconds / 60 % 60, seconds % 60)
            // The tick posts itself again only while the countdown is on, so turning it off ends
            // the chain after the current run.
            if (showCountdown) postDelayed(this, 1000L)
        }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.bl_gift_box)
        setTextColor(0xFFFFFFFF.toInt())
        setText(R.string.bl_gift)
        setOnClickListener { onClick() }
    }

    fun setShowCountdown(show: Boolean) {
        showCountdown = show
        // Pending ticks are removed first, so calling this twice with true still leaves a single
        // chain.
        removeCallbacks(tick)
        if (show) post(tick) else setText(R.string.bl_gift)
    }
}
