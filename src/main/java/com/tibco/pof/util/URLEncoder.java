package com.tibco.pof.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text for a URL (application/x-www-form-urlencoded).
 */
public class URLEncoder {

    public static String encode(String s, String enc) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(s, enc);
    }
}
