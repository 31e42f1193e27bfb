package com.altero.pugpigbolt.util;

public class IntegerUtils {
    /**
     * Returns defaultValue when the text is null or not a whole number.
     */
    public static int parse(String string, int defaultValue) {
        try {
            // Null and text outside int range, such as "2147483648", also throw
            // NumberFormatException, so both give defaultValue.
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
