package com.darsh.multipleimageselect.helpers;

/**
 * Marks that the app is leaving for a system screen (settings), so coming back is not taken for a
 * new app open (the app-open ad of the ad module, which shows none here).
 */
public class AppOpenSkip {
    static boolean systemScreenOpened;

    public static void markSystemScreen() {
        systemScreenOpened = true;
    }
}
