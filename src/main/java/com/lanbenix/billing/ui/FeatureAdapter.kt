/*
 * A list adapter for a paywall's feature rows. setFeatures swaps in a new list and redraws every
 * row, and each bind applies one Feature to a recycled row. The icon, the text and the divider are
 * each reset on every bind, so a reused row never keeps what its last feature showed.
 */
package com.lanbenix.billing.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.billing.R

class FeatureAdapter : RecyclerView.Adapter<FeatureAdapter.Holder>() {
    private var features: List<Feature> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        // requireViewById throws when the inflated row lacks the id, so bl_item_feature must hold
        // all three views.
        val icon: ImageView = ViewCompat.requireViewById(view, R.id.ivFeature)
        val text: TextView = ViewCompat.requireViewById(view, R.id.tvFeature)
        val divider: View = ViewCompat.requireViewById(view, R.id.vDivider)
    }

    fun setFeatures(features: List<Feature>) {
        this.features = features
        // The whole list is replaced, so every row is rebound rather than only the changed ones.
        notifyDataSetChanged()
    }

    override fun getItemCount() = features.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.bl_item_feature, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val feature = features[position]
        // An icon of 0 hides the image instead of loading resource 0; a row reused from an icon
        // feature keeps its old bitmap, but it stays hidden.
        holder.icon.visibility = if (feature.icon == 0) View.GONE else View.VISIBLE
        if (feature.icon != 0) holder.icon.setImageResource(feature.icon)
        // Text 0 clears the view, so a recycled row does not keep an earlier feature's text.
        if (feature.text == 0) holder.text.text = "" else holder.text.setText(feature.text)
        holder.divider.visibility = if (feature.showDivider) View.VISIBLE else View.GONE
    }
}
