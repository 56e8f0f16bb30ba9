package com.bokecc.sdk.mobile.live.replay.utils;

public class StringUtils {

    /**
     * Returns true if source starts with prefix, ignoring case;
     * otherwise returns false.
     */
    public static boolean startsWithIgnoreCase(String source, String prefix) {
        // This length check stops substring from throwing. An empty prefix returns true.
        if (source.length() < prefix.length()) {
            return false;
        }
        String temp = source.substring(0, prefix.length());
        return temp.equalsIgnoreCase(prefix);
    }
}
