/*
 * A rate card fragment. It is built by newInstance with the target app's package in its arguments.
 * The rate button opens that app's store page through RateManager, then tells the host activity,
 * if it implements OnRateListener.
 */
package com.lanbenix.ratemodule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cutewallpapersstudio.auto.background.eraser.R

/** The rate card: asks for a rating and opens the store page of the given app. */
class RateFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_rate, container, false)
        view.findViewById<View>(R.id.rate_now_button)?.setOnClickListener {
            // requireArguments and the non-null assertion throw when the fragment was not made
            // through newInstance.
            RateManager.openStorePage(requireContext(), requireArguments().getString(ARG_PACKAGE)!!)
            (activity as? RateManager.OnRateListener)?.onRated()
        }
        return view
    }

    companion object {
        private const val ARG_PACKAGE = "package"

        fun newInstance(packageName: String): Fragment = RateFragment().apply {
            // The package goes into arguments, so it is still there after the fragment is
            // recreated.
            arguments = Bundle().apply { putString(ARG_PACKAGE, packageName) }
        }
    }
}
