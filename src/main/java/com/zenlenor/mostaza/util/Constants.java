package com.zenlenor.mostaza.util;

/**
 * The app's colours and the auto-pickup flag; SplashActivity replaces them with the server's
 * initial settings before the first screen opens.
 */
public class Constants {
    /**
     * Not final, so readers get the values set at run time rather than these defaults.
     */
    public static String MAIN_COLOR = "#F2B705";
    public static String FONT_COLOR = "#3E2723";
    public static String ICONS_COLOR = "#FFF3C4";
    public static boolean HAS_AUTOPICKUP = false;
}
