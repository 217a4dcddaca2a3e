package com.darsh.multipleimageselect.helpers;

/**
 * Marks that the app is leaving for a system screen (settings), so coming back is not taken for a
 * new app open. Only the ad module's app-open ad would ask, and it shows none here: nothing is kept.
 */
public class AppOpenSkip {

    public static void markSystemScreen() {
    }
}
