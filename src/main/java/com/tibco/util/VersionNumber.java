package com.tibco.util;

/**
 * Dotted versions as comparable numbers: 16 bits a part, major first, so "5.2" &lt; "5.10" and
 * missing parts count as 0.
 */
public class VersionNumber {

    public static long getVersionNumber(String version) {
        String[] parts = version.trim().split("\\.");
        long number = 0;
        for (int i = 0; i < 4; i++) {
            number = (number << 16) | (i < parts.length ? Integer.parseInt(parts[i]) & 0xffff : 0);
        }
        return number;
    }
}
