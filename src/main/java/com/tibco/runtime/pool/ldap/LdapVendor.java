package com.tibco.runtime.pool.ldap;

import com.tibco.pof.util.ResourceManager;
import com.tibco.runtime.pool.Vendor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Class representing the vendor information for a LDAP directory.
 *
 */

public class LdapVendor implements Vendor {

    /**
     * Internal vendor key for Sun LDAP directory.
     */
    private final static String SUN_KEY = "SunLdap";

    /**
     * Internal vendor key for Novell eDirectory.
     */
    private final static String NOVELL_KEY = "NovellLdap";

    /**
     * Internal vendor key for Microsoft Active Directory Service LDAP directory.
     */
    private final static String MICROSOFT_ADS_KEY = "MicrosoftADSLdap";

    /**
     * Internal vendor key for Microsoft Active Directory Application Mode LDAP directory.
     */
    private final static String MICROSOFT_ADAM_KEY = "MicrosoftADAMLdap";

    /**
     * Internal vendor key for Computer Associates Etrust LDAP directory.
     */
    private final static String ETRUST_KEY = "EtrustLdap";

    /**
     * Internal vendor key for a non-listed vendor.
     */
    private final static String UNKNOWN_KEY = "UnknownLdap";

    /**
     * Sun LDAP directory.
     */
    public final static LdapVendor SUN_LDAP = new LdapVendor(SUN_KEY);

    /**
     * Novell eDirectory.
     */
    public final static LdapVendor NOVELL_LDAP = new LdapVendor(NOVELL_KEY);

    /**
     * Microsoft Active Directory Service LDAP directory.
     */
    public final static LdapVendor MICROSOFT_ADS_LDAP = new LdapVendorMicrosoft(MICROSOFT_ADS_KEY);

    /**
     * Microsoft Active Directory Application Mode LDAP directory.
     */
    public final static LdapVendor MICROSOFT_ADAM_LDAP = new LdapVendorMicrosoft(MICROSOFT_ADAM_KEY);

    /**
     * Computer Associates Etrust LDAP directory.
     */
    public final static LdapVendor ETRUST_LDAP = new LdapVendor(ETRUST_KEY);

    /**
     * Catch-all LDAP directory for other vendors.
     */
    public final static LdapVendor UNKNOWN_LDAP = new LdapVendor(UNKNOWN_KEY);

    /**
     * Map of LDAP vendors keyed by their vendor key.
     */
    private static final Map vendorsByKey = new HashMap();

    /**
     * List of all LDAP vendors
     */
    private static final List allVendors;
    static {
        // This block must stay after the vendor constants. Static initializers run in textual
        // order, so placing it earlier would store nulls.
        vendorsByKey.put(SUN_KEY, SUN_LDAP);
        vendorsByKey.put(NOVELL_KEY, NOVELL_LDAP);
        vendorsByKey.put(MICROSOFT_ADS_KEY, MICROSOFT_ADS_LDAP);
        vendorsByKey.put(MICROSOFT_ADAM_KEY, MICROSOFT_ADAM_LDAP);
        vendorsByKey.put(ETRUST_KEY, ETRUST_LDAP);
        vendorsByKey.put(UNKNOWN_KEY, UNKNOWN_LDAP);
        // This order is what getVendors yields, with UNKNOWN_LDAP last.
        allVendors = new ArrayList();
        allVendors.add(SUN_LDAP);
        allVendors.add(NOVELL_LDAP);
        allVendors.add(MICROSOFT_ADS_LDAP);
        allVendors.add(MICROSOFT_ADAM_LDAP);
        allVendors.add(ETRUST_LDAP);
        allVendors.add(UNKNOWN_LDAP);
    }

    /**
     * The vendor key.
     */
    private String vendorKey;

    /**
     * Protected constructor, called to create the static instances of this class.
     */
    protected LdapVendor(String key) {
        vendorKey = key;
    }

    /**
     * Returns the LDAP vendor with the given vendor key.
     */
    public static LdapVendor getVendor(String key) {
        // An unknown or null key yields null, not UNKNOWN_LDAP.
        return (LdapVendor) vendorsByKey.get(key);
    }

    /**
     * Returns all the LDAP vendors that could be used with this connection manager.
     */
    public static Iterator getVendors() {
        return allVendors.iterator();
    }

    /**
     * Gets the vendor key.
     */
    @Override
    public String getVendorKey() {
        return vendorKey;
    }

    /**
     * Translates the vendor key into a human readable vendor name.
     */
    @Override
    public String toString(Locale locale) {
        // getBundle sits outside the try, so a missing "base" bundle propagates as
        // MissingResourceException. Only a missing entry falls back to the key.
        final ResourceBundle resources = ResourceBundle.getBundle("base", locale);
        try {
            return resources.getString(vendorKey);
        } catch (Exception ex) {
            return vendorKey;
        }
    }

    /**
     * Translates the vendor key into a human readable vendor name.
     */
    @Override
    public String toString() {
        // A missing entry yields the raw key, e.g. "SunLdap".
        final ResourceBundle resources = ResourceManager.getResourceBundle("base");
        try {
            return resources.getString(vendorKey);
        } catch (Exception ex) {
            return vendorKey;
        }
    }
}
