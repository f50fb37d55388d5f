package com.tibco.pof.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes text encoded for a URL (application/x-www-form-urlencoded).
 */
public class URLDecoder {

    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        return java.net.URLDecoder.decode(s, enc);
    }
}
