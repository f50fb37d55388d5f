package com.tibco.runtime.pool.ldap;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;

/**
 * Class representing the vendor information for the Microsoft Active Directory (both ADS and ADAM).
 *
 */

public class LdapVendorMicrosoft extends LdapVendor {

    /**
     * Default LDAP Page Size for Corporate LDAP directories - 1000
     */
    public static final int DEF_CORP_LDAP_MAX_PAGE_SIZE = 1000;

    /**
     * Default LDAP Value Range for Corporate LDAP directories - 1000
     */
    public static final int DEF_CORP_LDAP_MAX_VAL_RANGE = 1000;

    /**
     * Flag to determine if virtual list view control is supported by the server.
     */
    protected boolean mSupportsVirtualListViewControl = false;

    /**
     * Flag to determine if the virtual list view control support has been determined.
     */
    protected boolean mSupportsVirtualListViewControlFound = false;

    /**
     * Protected constructor, called to create the static instances of this class.
     */
    protected LdapVendorMicrosoft(String key) {
        super(key);
    }

    /**
     * Returns if the control 2.16.840.1.113730.3.4.9 (virtual list view control) is supported by this version of server.
     */
    public boolean supportsVirtualListViewControl(LdapConnection aConn) {

        // The answer is cached on the vendor object. Both Microsoft vendors are shared static
        // instances, so the first connection probed decides the result for every later connection
        // using that vendor.
        if (mSupportsVirtualListViewControlFound) {
            return mSupportsVirtualListViewControl;
        }

        // Find the supported control from the root entry
        LDAPEntry rootEntry = aConn.getRootEntry();
        // The throw leaves the found flag unset, so the next call probes again.
        if (rootEntry == null) {
            throw new IllegalArgumentException("Could not find root entity of address: " +
                aConn.getConnectionFactory());
        }
        LDAPAttributeSet attrSet = rootEntry.getAttributeSet();
        LDAPAttribute supportedCont = attrSet.getAttribute("supportedcontrol");
        if (supportedCont != null) {
            Enumeration vals = supportedCont.getStringValues();
            if (vals != null) {
                while (vals.hasMoreElements()) {
                    String ctrlIdString = (String) vals.nextElement();
                    // Only an exact string match of the control OID counts.
                    if (ctrlIdString.equals("2.16.840.1.113730.3.4.9")) {
                        mSupportsVirtualListViewControl = true;
                    }
                }
            }
        }
        // The flag is set even when the root entry has no supportedcontrol attribute, which caches
        // "not supported".
        mSupportsVirtualListViewControlFound = true;
        return mSupportsVirtualListViewControl;
    }

    /**
     * The maximum page size to be used with virtual list view queries.
     */
    protected static int sLdapMaxPageSize = DEF_CORP_LDAP_MAX_PAGE_SIZE;

    /**
     * Sets the maximum page size to be used with virtual list view queries to the Active Directory application.
     */
    public static void setLdapMaxPageSize(int aValue) {
        // This is static, so it applies to both ADS and ADAM and to every connection. The value is
        // stored as given.
        sLdapMaxPageSize = aValue;
    }

    /**
     * Returns the maximum page size to be used with virtual list view queries to the Active Directory application.
     */
    public static int getLdapMaxPageSize() {
        return sLdapMaxPageSize;
    }

    /**
     * MaxValueRange returns the maximum number of attribute values that will be returned for a multi-valued attribute in
     * a single query. If the number of values exceeds the maximum, additional queries will be issued in order to obtain
     * all of the values.
     */
    protected static int sLdapMaxValRange = DEF_CORP_LDAP_MAX_VAL_RANGE;

    /**
     * Sets the maximum number of attribute values that will be returned for a multi-valued attribute in a single query
     * to the Active Directory application. If the number of values exceeds the maximum, additional queries will be
     * issued in order to obtain all of the values.
     */
    public static void setLdapMaxValRange(int aValue) {
        // This is static like the page size and shared by both Microsoft vendors. The value is
        // stored as given.
        sLdapMaxValRange = aValue;
    }

    /**
     * Returns the maximum number of attribute values that will be returned for a multi-valued attribute in a single
     * query to the Active Directory application. If the number of values exceeds the maximum, additional queries will
     * be issued in order to obtain all of the values.
     */
    public static int getLdapMaxValRange() {
        return sLdapMaxValRange;
    }

}
