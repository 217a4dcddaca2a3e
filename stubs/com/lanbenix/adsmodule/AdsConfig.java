/*
 * Stand-in for the ad module's settings (an ad service is not rebuilt here): the premium state
 * that the app hands to the ad module.
 */
package com.lanbenix.adsmodule;

public class AdsConfig {
    public static boolean isPremium;
}
