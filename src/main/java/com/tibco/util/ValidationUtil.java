package com.tibco.util;

import java.util.regex.Pattern;

/**
 * Checks for script blocks in text read from descriptors.
 */
public class ValidationUtil {

    private static final Pattern SCRIPT = Pattern.compile("<script>.*?</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** True when the pattern is found anywhere in the value; null gives false. */
    public static boolean isBlackListed(String value, String regex) {
        return value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).find();
    }

    /** The value without its &lt;script&gt;...&lt;/script&gt; blocks; null gives null. */
    public static String stripXSS(String value) {
        return value == null ? null : SCRIPT.matcher(value).replaceAll("");
    }
}
