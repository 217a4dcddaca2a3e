/*
 * Holds one onboarding page's title, description and image resource id, and writes them into a
 * Parcel so the page can travel in an Intent or Bundle; the CREATOR field rebuilds it from that
 * Parcel.
 */
package com.lanbenix.languagepicker.model

import android.os.Parcel
import android.os.Parcelable

data class OnboardingItem(
    var title: String, var description: String, var screenImg: Int
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(title)
            writeString(description)
            writeInt(screenImg)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class OnboardingItemCreator : Parcelable.Creator<OnboardingItem> {
        /**
         * Reads the fields back in the same order writeToParcel wrote them; a null string in the
         * parcel throws at the !! check.
         */
        override fun createFromParcel(parcel: Parcel): OnboardingItem {
            return OnboardingItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<OnboardingItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnboardingItem> = OnboardingItemCreator()
    }
}
