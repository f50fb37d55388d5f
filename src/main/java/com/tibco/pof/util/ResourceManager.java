package com.tibco.pof.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the resource bundle of a base name in the default locale, or null when there is none.
 */
public class ResourceManager {

    public static ResourceBundle getResourceBundle(String baseName) {
        try {
            return ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
