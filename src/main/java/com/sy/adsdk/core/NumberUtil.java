package com.sy.adsdk.core;

public class NumberUtil {

    /** The int a number's text holds (surrounding spaces allowed), 0 when it holds none. */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
