/*
 * Shows a fixed list of OnboardingItem pages as RecyclerView rows, one IntroItemBinding per page.
 * Title and description are always bound, while the page image is loaded with Glide only when the
 * tablet resource flag is true.
 */
package com.lanbenix.languagepicker.onboarding.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.languagepicker.model.OnboardingItem
import com.bumptech.glide.Glide
import databinding.IntroItemBinding
import res.R

class IntroViewPagerAdapter(private val mListIntro: List<OnboardingItem>) :
    RecyclerView.Adapter<IntroViewPagerAdapter.IntroViewHolder>() {
    inner class IntroViewHolder(val binding: IntroItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: IntroViewHolder, position: Int) {
        holder.binding.introTitle.text = mListIntro[position].title
        holder.binding.introDescription.text = mListIntro[position].description
        /**
         * The flag is read from resources, so its value follows the device's resource qualifiers
         * rather than any check in code.
         */
        val isTablet = holder.itemView.resources.getBoolean(R.bool.is_tablet)
        if (isTablet) {
            holder.binding.introImg.visibility = View.VISIBLE
            Glide.with(holder.itemView.context)
                .load(mListIntro[position].screenImg)
                .into(holder.binding.introImg)
        } else {
            // Rows are recycled, so an image loaded for an earlier position is cleared here and
            // its pending Glide request is cancelled; otherwise a hidden view could still receive
            // a late load.
            holder.binding.introImg.visibility = View.GONE
            Glide.with(holder.itemView.context)
                .clear(holder.binding.introImg)
        }
    }

    /**
     * The last argument is false because the RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntroViewHolder {
        val binding =
            IntroItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return IntroViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return mListIntro.size
    }
}
