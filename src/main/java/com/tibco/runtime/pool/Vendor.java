package com.tibco.runtime.pool;

import java.util.Locale;

/**
 * A Vendor objects support getting a key identifying the vendor in a Vendor
 * specific way.
 */
public interface Vendor {
    /**
     * Get a unique identifying key for this Vendor.
     */
    public String getVendorKey();

    /**
     * Resolve this object into an internationalized string if possible.
     * 
     * @param locale used for this string.
     */
    public String toString(Locale locale);

    /**
     * Redeclaring toString does not force an override, since Object's version satisfies it.
     */
    @Override
    public String toString();

}
