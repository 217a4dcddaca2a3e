package utils;

import android.content.Context;

import gift.GiftState;
import tracker.LaunchTime;

/**
 * The discount offer runs for a day from the first launch, while the gift box is enabled.
 */
public class DiscountUtils {
    public static final long OFFER_DURATION_MS = 24 * 60 * 60 * 1000L;

    public static boolean isOfferAvailable(Context context) {
        return GiftState.isEnabled() && getTimeLeft() > 0;
    }

    public static long getTimeLeft() {
        return LaunchTime.getFirstLaunch() + OFFER_DURATION_MS - System.currentTimeMillis();
    }
}
