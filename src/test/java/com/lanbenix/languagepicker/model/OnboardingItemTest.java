/*
 * Checks that an ArrayList of OnboardingItem comes back equal after being put in an Intent extra,
 * written to a Parcel and read back into a new Intent.
 */
package com.lanbenix.languagepicker.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingItemTest {

    @Test
    public void onboardingItemsSurviveTheIntentParcel() {
        ArrayList<OnboardingItem> items = new ArrayList<>();
        items.add(new OnboardingItem("Remove background", "Easily", 7));
        items.add(new OnboardingItem("Change background", "Instantly", 8));
        Intent sent = new Intent().putParcelableArrayListExtra("onboarding_items", items);

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading; otherwise the Intent would be read
        // from the end of the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the extras find OnboardingItem when the list is read from the
        // parcel.
        received.setExtrasClassLoader(OnboardingItem.class.getClassLoader());

        assertEquals(items, received.getParcelableArrayListExtra("onboarding_items"));
    }
}
