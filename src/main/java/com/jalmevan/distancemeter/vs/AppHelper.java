package com.jalmevan.distancemeter.vs;

/**
 * State shared between screens: the file that PreviewActivity shows, and the flag set when a
 * screenshot is asked for.
 */
public class AppHelper {
    public static String path;
    public static boolean isFlag;
}
