package gift;

/**
 * Whether the gift box (the discount offer) may show; off once the user is premium.
 */
public class GiftState {
    private static boolean enabled = true;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
