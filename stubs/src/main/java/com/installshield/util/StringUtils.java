package com.installshield.util;

/**
 * Stand-in for the installer framework's string helpers.
 */
public class StringUtils {

    /**
     * True for null, empty, or only whitespace.
     */
    public static boolean isWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }
}
