/*
 * Shows a discount dialog whose price comes from the product details in BillingCache, read once in
 * onCreate. A dash shows when no price resolves. Buy calls onBuy and leaves the dialog open; Close
 * calls onClose, then dismisses.
 */
package com.lanbenix.billing.dialog

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lanbenix.billing.BillingCache
import com.lanbenix.billing.R
import com.lanbenix.billing.model.OfferResolver

/**
 * The gift box's discount offer: the product's price from the store, Buy and Close.
 */
class DiscountDialog(
    context: Context,
    private val productId: String,
    private val onBuy: () -> Unit,
    private val onClose: () -> Unit
) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bl_dialog_discount)
        // Details cached after onCreate do not update an open dialog.
        val price = OfferResolver.buildOffer(BillingCache.getInstance().getProductDetail(productId), null)?.price
        findViewById<TextView>(R.id.bl_discount_price)!!.text =
            context.getString(R.string.bl_discount_price, price ?: "-")
        findViewById<TextView>(R.id.bl_discount_buy)!!.setOnClickListener { onBuy() }
        findViewById<TextView>(R.id.bl_discount_close)!!.setOnClickListener {
            onClose()
            dismiss()
        }
    }
}
