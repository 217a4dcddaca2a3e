/*
 * An onboarding pager. It shows the OnboardingItem list passed in the "onboarding_items" extra,
 * one page per item. The Next button reads Start on the last page. There, Next finishes with
 * RESULT_OK, as Skip does from any page. Both the label and the click decide "last page" by
 * comparing against items.size - 1, so the two stay in step.
 */
package com.lanbenix.languagepicker.onboarding

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.lanbenix.languagepicker.extensions.applySystemInsets
import com.lanbenix.languagepicker.model.OnboardingItem
import com.lanbenix.languagepicker.onboarding.adapter.IntroViewPagerAdapter
import cutewallpapersstudio.auto.background.eraser.R

/**
 * Pages through the "onboarding_items" extra; Next on the last page, or Skip, returns RESULT_OK.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lp_activity_onboarding)
        findViewById<android.view.View>(R.id.lp_onboarding_root)!!.applySystemInsets()
        // A missing extra gives an empty list instead of null; the pager then has no pages.
        val items = intent.getParcelableArrayListExtra<OnboardingItem>("onboarding_items") ?: arrayListOf()
        val pager = findViewById<ViewPager2>(R.id.lp_onboarding_pager)!!
        pager.adapter = IntroViewPagerAdapter(items)
        val next = findViewById<Button>(R.id.lp_onboarding_next)!!
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The comparison is >= rather than ==, so with no items (size - 1 is -1) the
                // button still reads Start.
                next.setText(if (position >= items.size - 1) R.string.lp_start else R.string.lp_next)
            }
        })
        next.setOnClickListener {
            // On the last page, or with no items at all, Next finishes; otherwise it moves forward
            // one page.
            if (pager.currentItem >= items.size - 1) done() else pager.currentItem = pager.currentItem + 1
        }
        // Skip ends the flow with the same RESULT_OK as finishing it, so the caller cannot tell
        // the two apart.
        findViewById<android.view.View>(R.id.lp_onboarding_skip)!!.setOnClickListener { done() }
    }

    private fun done() {
        setResult(RESULT_OK)
        finish()
    }
}
