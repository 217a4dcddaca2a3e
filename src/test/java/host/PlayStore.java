package host;

import com.android.billingclient.api.BillingClient;
import com.lanbenix.adsmodule.AdsConfig;

/**
 * The billing stand-in's switches, which only test code sets: "paid" (purchases answer paid) and
 * "available" (the store answers at all). They are static: a test that sets one calls reset() after.
 */
public final class PlayStore {
    public static void set(String field, boolean value) throws Exception {
        java.lang.reflect.Field flag = BillingClient.class.getDeclaredField(field);
        flag.setAccessible(true);
        flag.setBoolean(null, value);
    }

    /** An available store that answers unpaid, and an ad module told of no purchase. */
    public static void reset() throws Exception {
        set("paid", false);
        set("available", true);
        AdsConfig.isPremium = false;
    }
}
