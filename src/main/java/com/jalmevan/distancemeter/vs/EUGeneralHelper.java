package com.jalmevan.distancemeter.vs;

/**
 * Set when a screen is left, so that the next start may show an app-open ad.
 */
public class EUGeneralHelper {
    public static boolean is_show_open_ad;
}
