package com.tibco.runtime.pool.ldap;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionTestException;
import com.tibco.runtime.pool.CriticalExtensionUnavailableException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.Vendor;
import com.tibco.sdk.tools.MTrace;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPSortKey;
import netscape.ldap.LDAPUrl;
import netscape.ldap.controls.LDAPSortControl;
import netscape.ldap.controls.LDAPVirtualListControl;
import netscape.ldap.controls.LDAPVirtualListResponse;

/**
 * LdapConnection represents a connection to an LDAP server
 */
public class LdapConnection implements Connection {

    public static final int LDAP_PROTOCOL = 3;

    protected LDAPConnection mConnection = null;
    protected Vendor mVendorObject = null;
    protected LdapConnectionFactory mConnectionFactory;

    protected static final String LOG_CATEGORY = "LdapConnection";
    protected static final String LOG_CATEGORY_LDAP_EXCEPTION = "LDAPException";

    /**
     * Constructor
     * @param connectionFactory
     * @throws AllocationException
     * @throws ServerNotAvailableException
     */
    LdapConnection(LdapConnectionFactory connectionFactory) throws AllocationException, ServerNotAvailableException {

        try {
            mConnectionFactory = connectionFactory;
            // create the connection with ssl factory, if configured
            LDAPSocketFactory connectionFactorySSL = mConnectionFactory.getLdapSocketFactory();
            if (connectionFactorySSL != null) {
                mConnection = new LDAPConnection(connectionFactorySSL);
            } else {
                mConnection = new LDAPConnection();
            }
            LDAPUrl connectionURL = new LDAPUrl(connectionFactory.getURL());

            // Both principal and credential must be non-null to bind. If either is missing, the
            // connection is anonymous and uses the library's default protocol version.
            if(connectionFactory.getSecurityPrincipal() != null &&
                    connectionFactory.getSecurityCredential() != null) {
                // if there is any credential, use the authenticated connection.
                // the getSecurityCredential() returns a char[], but we must put it in a String
                mConnection.connect(connectionFactory.getProtocolVersion(),
                        connectionURL.getHost(), connectionURL.getPort(),
                        connectionFactory.getSecurityPrincipal(),
                        new String(connectionFactory.getSecurityCredential()));
            }
            else {
                // no credential, use the anonymous connection
                mConnection.connect(connectionURL.getHost(),
                        connectionURL.getPort());
            }

            // set various options on the connection
            // no limit on the number of search results.
            mConnection.setOption(LDAPConnection.SIZELIMIT, new Integer(0));
            // enable auto referral following.
            mConnection.setOption(LDAPConnection.REFERRALS, new Boolean(true));
            // use our class for authentication with the referred server.
            mConnection.setOption(LDAPConnection.REFERRALS_REBIND_PROC, new LdapRebind(mConnectionFactory));
            // limit the number of referrals to follow
            mConnection.setOption(LDAPConnection.REFERRALS_HOP_LIMIT, new Integer(mConnectionFactory.getMaxReferralHops()));
            if(mConnectionFactory.getDerefAlias()) {
                // Setting alias dereferencing to always, if requested
                mConnection.setOption(LDAPConnection.DEREF, new Integer(LDAPConnection.DEREF_ALWAYS));
            }
        }
        catch (LDAPException ex) {
            // If processLDAPException returns, for codes 16, 32 or 94, the constructor still fails
            // with AllocationException.
            processLDAPException(ex, null, null);
            throw new AllocationException(getConnectionFactory(), ex);
        }
        catch(MalformedURLException ex) {
            throw new AllocationException(getConnectionFactory(), ex);
        }
    }

    public void processLDAPException(LDAPException ex, MTrace trace, String context) throws ServerNotAvailableException, AllocationException {
        int resultCode = ex.getLDAPResultCode();
        // Codes 16, 32 and 94 return without throwing and count as "no data", not as failures.
        // Every other code throws.
        switch (resultCode) {
        case LDAPException.NO_SUCH_ATTRIBUTE:
        case LDAPException.NO_SUCH_OBJECT:
        case LDAPException.NO_RESULTS_RETURNED:
            return;

        case LDAPException.UNAVAILABLE_CRITICAL_EXTENSION:
            // If the virtual list view control is used, no connection problem but probably unsupported use of the virtualListView feature. 
            LdapVendor vendor = (LdapVendor) getVendorObject();
            // Code 12 is reported as a missing extension only when the server is a Microsoft one
            // that supports the virtual list view. For any other server it falls through to
            // AllocationException.
            if (vendor instanceof LdapVendorMicrosoft &&
                ((LdapVendorMicrosoft) vendor).supportsVirtualListViewControl(this)) {
                if (trace != null) {
                    trace.debug("errorRole", "LDAPException", context, null);
                }
                throw new CriticalExtensionUnavailableException(getConnectionFactory(), ex);
            }
            // Otherwise, throws AllocationException
            break;

        case LDAPException.BUSY:
        case LDAPException.UNAVAILABLE:
        case LDAPException.UNWILLING_TO_PERFORM:
        case LDAPException.SERVER_DOWN:
        case LDAPException.CONNECT_ERROR:
            if (trace != null) {
                trace.debug("errorRole", "LDAPException", context, null);
            }
            throw new ServerNotAvailableException(getConnectionFactory(), ex);

            // Error 80 means the server is not available only when the message reports the server down
        case LDAPException.OTHER:
            final String errorMessage =  ex.getLDAPErrorMessage();
            // Code 80 means the server is down only when the message contains "Server down".
            // Otherwise it is an allocation failure.
            if (errorMessage != null && errorMessage.indexOf("Server down") != -1) {
                if (trace != null) {
                    trace.debug("errorRole", "LDAPException", context, null);
                }
                throw new ServerNotAvailableException(getConnectionFactory(), ex);
            }
            else {
                if (trace != null) {
                    trace.debug("errorRole", "LDAPException", context, null);
                }
                throw new AllocationException(getConnectionFactory(), ex);
            }

        default:
            break;
        }
        if (trace != null) {
            trace.debug("errorRole", "LDAPException", context, null);
        }
        throw new AllocationException(getConnectionFactory(), ex);
    }
   
    /**
     * Implementation of getHandle
     * @see com.tibco.runtime.pool.Connection#getHandle()
     */
    public Object getHandle() throws AllocationException, ServerNotAvailableException {
        // Once destroy has run, every use of the handle fails here instead of with a null pointer.
        if(!checkIsValid()) {
            throw new IllegalArgumentException("+"+System.currentTimeMillis()+"Connection is no longer valid: " + this);
        }
        return mConnection;
    }

    /**
     * Implementation of test
     * @see com.tibco.runtime.pool.Connection#test()
     */
    public void test() throws ServerNotAvailableException {
        if(!checkIsValid()) {
            throw new IllegalArgumentException("Connection is no longer valid: " + this);
        }

        // check the server is available by attempting to get the root entry from the server
        getRootEntry();
    }

    /**
     * Adds a condition to filter out the disabled accounts in the given LDAP search filter.
     * @param vendor the LDAP vendor, support only the know used vendors (such as Sun or Microsoft) otherwise nothing done
     * @param filter  the original LDAP search filter expression
     * @param conn the LDAP connection 
     * @return the possibly converted LDAP search expression
     */
    public static String getActiveUserSearch(Vendor vendor, String filter, LdapConnection conn) {

        // The vendor is compared by identity with the shared LdapVendor constants. Any other
        // vendor, or null, returns the filter unchanged.
        if (vendor == LdapVendor.MICROSOFT_ADS_LDAP) {
            return prepCombinedFilter("&", filter, "(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
        } else if (vendor == LdapVendor.MICROSOFT_ADAM_LDAP) {
            return prepCombinedFilter("&", filter, "(!(msDS-UserAccountDisabled=TRUE))");
        } else if (vendor == LdapVendor.SUN_LDAP) {
            return prepCombinedFilter("&", filter, "(!(nsaccountlock=true))");
        }
        return filter;
    }

    /**
     * Tests whether an LDAP directory search is well formed with the given base dn, filter and the list of attributes.
   
     * @param baseDN - the base DN where the LDAP search starts.
     * @param searchFilter - LDAP search expression.
     * @param attributes - one or multiple attributes to be expected from the LDAP search results.
     * @throws ConnectionTestException when a test problem is detected provided some contexts of the search attempt.
     */
    public void testSearchParameters(String baseDN, String searchFilter,
            String []attributes)
    throws ConnectionTestException { 

        // Sets the search constraints to return one entry from the LDAP search result if any.
        LDAPSearchConstraints cons = mConnection.getSearchConstraints();
        // At most one entry is requested; one entry is enough to check that the base DN and filter
        // match something and carry the attributes.
        cons.setMaxResults(1); //get one entry

        String contextInfo = "([" + baseDN + "], [" + searchFilter + "])";
        
        try {
            // search the whole subtree
            LDAPSearchResults entries = mConnection.search(baseDN, LDAPConnection.SCOPE_SUB, searchFilter, null, false, cons);
            // No matching entry is reported as its own warning, separate from missing attributes
            // or a failed search.
            if (!entries.hasMoreElements()) {
                throw new ConnectionTestException("warnRole.Application.POOL-12104", new String[]{contextInfo});
            }
            LDAPEntry entry = entries.next();
            StringBuffer missingAttributes = new StringBuffer();
            int countMissingAttributes = 0;
            for (int i=0;i<attributes.length;i++) {
                String attribute = attributes[i];
                if (entry.getAttribute(attribute) == null) {
                    // Names are joined with ", ". For example, if cn and uid are missing from
                    // {"cn", "mail", "uid"}, the list reads "cn, uid". attributes must be
                    // non-null.
                    if (++countMissingAttributes != 1) {
                        missingAttributes.append(", ");
                    }
                    missingAttributes.append(attribute);
                }
            }
            if (countMissingAttributes != 0) {
                throw new ConnectionTestException("warnRole.Application.POOL-12105", new String[]{missingAttributes.toString(), contextInfo});
            }
        }
        catch (LDAPException ex) {
            throw new ConnectionTestException("warnRole.Application.POOL-12108", new String[]{contextInfo, ex.toString()});
        }
    }

    /**
     * Check whether authentication succeeds by binding with the security principal and credential.
     *
     * @return whether or not authentication succeeded
     * @throws LDAPException
     */
    public boolean isAuthenticated(String securityPrincipal, String securityCredential) throws LDAPException {
        // Binding with an empty password would be an unauthenticated bind in LDAP, which may
        // succeed without checking anything. Such input is therefore rejected before contacting
        // the server.
        if (securityCredential == null || securityCredential.equals("")) {
            // Cannot be authenticated
            return false;
        }
        try {
            // A successful bind changes the identity this connection uses for every later
            // operation on it.
            mConnection.authenticate(securityPrincipal, securityCredential);
        } catch(LDAPException ex) {
            // Only the unknown-entry and bad-credential codes mean "not authenticated". Any other
            // failure is passed on to the caller.
            switch (ex.getLDAPResultCode()) {
                case LDAPException.NO_SUCH_OBJECT:
                case LDAPException.INAPPROPRIATE_AUTHENTICATION:
                case LDAPException.INVALID_CREDENTIALS:
                case LDAPException.NO_RESULTS_RETURNED:
                    return false;
                default:
                    throw ex;
            }
        }
        return true;
    }

    /**
     * Implementation of getVendor: returns the vendor key identifying the type of vendor the connection was
     * made to.
     * @see com.tibco.runtime.pool.Connection#getVendor()
     */
    public String getVendor() throws AllocationException, ServerNotAvailableException {
        if(!checkIsValid()) {
            throw new IllegalArgumentException("Connection is no longer valid: " + this);
        }

        Vendor vendorObject = getVendorObject();
        return vendorObject != null ? vendorObject.getVendorKey() : null;
    }

    /**
     * Implementation of getVendorObject
     * @see com.tibco.runtime.pool.Connection#getVendorObject()
     */
    public Vendor getVendorObject() throws AllocationException, ServerNotAvailableException {
        getVendorInternal();
        return mVendorObject;
    }

    /**
     * Determines the type of vendor this connection is connected to and stores it in mVendorObject.
     */
    public void getVendorInternal() throws AllocationException, ServerNotAvailableException {

        // check if we have already determined the type of vendor we have
        if (mVendorObject != null) {
            return;
        }

        // retrieve the root entry through the LDAP connection
        LDAPEntry rootEntry = getRootEntry();
        // make sure there is something found
        if (rootEntry == null) {
            // A server that returns no entry here gets IllegalArgumentException, while search
            // failures come through getRootEntry as ServerNotAvailableException.
            throw new IllegalArgumentException("Could not find root entity of address: "
                    + getConnectionFactory());
        }

        // check the vendor
        LDAPAttributeSet as = rootEntry.getAttributeSet();
        LDAPAttribute a = as.getAttribute("vendorName");
        if (a !=null){
            String[] attrVals = a.getStringValueArray();
            if(attrVals!=null && attrVals.length>0) {
                String attrVal = attrVals[0];
                // Only the first vendorName value is checked, and it must match exactly. An
                // unrecognised value falls through to the attribute checks below.
                if (attrVal.equals("Sun Microsystems, Inc.")) {
                    mVendorObject = LdapVendor.SUN_LDAP;
                } else if (attrVal.equals("Novell, Inc.")) {
                    mVendorObject = LdapVendor.NOVELL_LDAP;
                }
                if (mVendorObject != null) {
                    return;
                }
            }
        }
        // The Sun check comes before the two Microsoft checks, so a root entry carrying both kinds
        // of attribute is treated as Sun.
        a = as.getAttribute("netscapemdsuffix");
        if (a != null){
            mVendorObject = LdapVendor.SUN_LDAP;
            return;
        }
        a = as.getAttribute("rootdomainnamingcontext");
        if (a != null){
            mVendorObject = LdapVendor.MICROSOFT_ADS_LDAP;
            return;
        }
        a = as.getAttribute("forestFunctionality");
        if (a != null){
            mVendorObject = LdapVendor.MICROSOFT_ADS_LDAP;
            return;
        }

        // there is no particular attribute present that would identify the vendor
        mVendorObject = LdapVendor.UNKNOWN_LDAP;
    }

    /**
     * Retrieves the root entry of the LDAP directory tied to this connection.
     * @return the root entry of the LDAP directory
     * @throws ServerNotAvailableException
     */
    public LDAPEntry getRootEntry() throws ServerNotAvailableException {
        // Any search failure here, whatever its result code, is reported as the server being
        // unavailable.
        try {
            return getRootEntryForConnection(mConnection);
        }
        catch(LDAPException ex) {
            throw new ServerNotAvailableException(getConnectionFactory(), ex);
        }
    }

    /**
     * Retrieves the root entry of the LDAP directory tied to the given LDAP connection.
     * @return the root entry of the LDAP directory
     * @throws LDAPException
     */
    public static LDAPEntry getRootEntryForConnection(LDAPConnection connection) throws LDAPException {
        // perform the search - call the instance method
        LDAPSearchResults results = connection.search(
                "", // base dn
                LDAPConnection.SCOPE_BASE, // base scope
                "(objectclass=*)", // filter
                null, // no specific attributes to return, get all of them
                false); // get attribute names and values

        // return the first match or null
        if(results.hasMoreElements()) {
            return results.next();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the factory that created this connection.
     */
    public ConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }

    /**
     * Disconnects from the LDAP server and invalidates this connection.
     */
    void destroy() throws ServerNotAvailableException {
        // mConnection is set to null even when disconnect fails, so checkIsValid is false
        // afterwards in both cases, and a second call does nothing.
        if(mConnection != null) {
            try {
                mConnection.disconnect();
                mConnection = null;
            }
            catch(LDAPException ex) {
                mConnection = null;
                throw new ServerNotAvailableException(getConnectionFactory(), ex);
            }
        }
    }

    /**
     * Returns whether the underlying LDAP connection is still present.
     */
    public boolean checkIsValid() {
        return mConnection != null;
    }

    /**
     * This helper method is used to combine two search filter expressions using a parameter operator.
     * @param combineOperator  Combining filter operator (for example "&", "~", ...)
     * @param filter1  First filter expression
     * @param filter2  Second filter expression
     * @return A combined expression (for example "&(filter1)(filter2)" or equivalent)  
     */
    public static String prepCombinedFilter(String combineOperator, String filter1, String filter2) {
        // A filter is wrapped in parentheses only when it neither starts with "(" nor ends with
        // ")". For example, "uid=x" combined with "(!(nsaccountlock=true))" using "&" gives
        // "(&(uid=x)(!(nsaccountlock=true)))". Both filters must be non-null.
        if (!filter1.startsWith("(") && !filter1.endsWith(")"))
            filter1 = new StringBuffer("(").append(filter1).append(")").toString(); 
        if (!filter2.startsWith("(") && !filter2.endsWith(")"))
            filter2 = new StringBuffer("(").append(filter2).append(")").toString();
        return new StringBuffer("(").append(combineOperator).append(filter1).append(filter2).append(")").toString();
    }

    public String toString() {
        // Two connections from the same factory are told apart only by their hash code.
        return mConnectionFactory.toString() + ":" + this.hashCode();
    }

    /**
     * Gets attribute values for a specified search result entry.  Attribute values
     * are returned even when a range of values were returned during the search.
     *
     * This is done by making additional LDAP server calls.
     */
    public static List getAttributeValues(LDAPConnection conn, LDAPEntry entry,
            String attrName) throws LDAPException {
        List values = new ArrayList();

        // Get attribute name without range part of name
        String rawAttrName = getRawAttributeName(attrName);

        if (areMoreAttributeValuesAvailable(entry, rawAttrName)) {
            // this is an Active Directory-specific feature which needs attrName to pass in a range
            // when the number of returned values is too many.

            // Get initial attribute values
            String rangeAttrName = getRangeAttributeName(rawAttrName, 0, false);
            // This cannot be null, because areMoreAttributeValuesAvailable has just found this
            // same range name in the entry.
            LDAPAttribute a = entry.getAttribute(rangeAttrName);

            // Get values of initial attribute
            for (Enumeration enums = a.getStringValues(); enums.hasMoreElements();) {
                values.add(enums.nextElement());
            }

            // Make call to get additional attribute values
            getMoreAttributeValues(values, conn, entry.getDN(), rawAttrName, 1);

        } else {
            // An attribute that is absent gives an empty list, not null.
            LDAPAttribute a = entry.getAttribute(rawAttrName);
            if (a != null) {
                for (Enumeration enums = a.getStringValues(); enums.hasMoreElements();) {
                    values.add(enums.nextElement());
                }
            }
        }
        return values;
    }

    /**
     * Gets attribute values of an attribute whose values were not completely sent
     * from the LDAP server whose values will be added to 'values'.  The process is recursive.
     * The recursive process stops when attribute name with range equal to * is found.
     */
    protected static void getMoreAttributeValues(List values, LDAPConnection conn, String dn,
            String attrName, int count) throws LDAPException {

        String rangeAttrName = getRangeAttributeName(attrName, count, false);
        String[] attrNames = {rangeAttrName};
        LDAPEntry moreResults = conn.read(dn, attrNames);
        LDAPAttribute a = moreResults.getAttribute(rangeAttrName);

        // A missing bounded range name means this chunk is the last one, and the server labels it
        // with an open end ("-*"). If neither form is present, nothing is added and the recursion
        // stops.
        if (a == null) {
            String endRangeAttrName = getRangeAttributeName(attrName, count, true);
            a = moreResults.getAttribute(endRangeAttrName);

            if (a != null) {
                for (Enumeration enums = a.getStringValues(); enums.hasMoreElements();) {
                    values.add(enums.nextElement());
                }
            }
        } else {
            for (Enumeration enums = a.getStringValues(); enums.hasMoreElements();) {
                values.add(enums.nextElement());
            }
            // Each full chunk adds one level of recursion, so the call depth grows with the number
            // of values divided by the range size.
            getMoreAttributeValues(values, conn, dn, attrName, count+1);
        }
    }

    /**
     * Determines whether all values of the specified attribute of
     * the specified search result entry has been retrieved.
     */
    protected static boolean areMoreAttributeValuesAvailable(LDAPEntry entry, String attrName) {
        if (attrName == null) {
            return false;
        }

        // The attrName should not contain the range part
        attrName = getRawAttributeName(attrName);

        LDAPAttribute a = entry.getAttribute(attrName);
        // A plain attribute that has values means the server sent all of them, so no ranged read
        // is needed.
        if ((a != null) && a.getStringValues().hasMoreElements()) {
            return false;
        }

        String rangeAttrName = getRangeAttributeName(attrName, 0, false);
        a = entry.getAttribute(rangeAttrName);

        // Only the exact first range name counts, which is built from the current range size
        // setting. A range of a different size in the entry is not recognised.
        if (a == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a modified attribute name that contains a supplied range.
     */
    protected static String getRangeAttributeName(String attrName, int count, boolean endRange) {
        int ldapMaxValRange =  LdapVendorMicrosoft.getLdapMaxValRange();
        // Builds a range such as "member;range=1500-2999". With a range size of 1500 and count 1,
        // the result is that name; with endRange set it is "member;range=1500-*", which is the
        // form the server returns for the last chunk.
        return attrName + ";range=" + (ldapMaxValRange * count) +
            (endRange ? "-*" : "-" + ((ldapMaxValRange * count) + ldapMaxValRange - 1));
    }

    /**
     * Returns a raw attribute name, which does not include the range part of an attribute name.
     */
    protected static String getRawAttributeName(String attrName) {
        // Sample attribute name specified by user: usermemberof;range=0-1499
        // Return: usermemberof

        int pos;
        // Everything from ";range" onward is cut off, so "member;range=0-1499" becomes "member".
        // Names without that marker are returned unchanged.
        if ((pos =  attrName.indexOf(";range")) != -1) {
            return attrName.substring(0, pos);
        } else {
            return attrName;
        }
    }

    /**
     * Performs the LDAP search with the specified parameters.
     * @param baseDN
     * @param searchFilter
     * @param attrsToGet
     * @return A SearchIterator for looping through the entries returned by the
     *   LDAP search.  It provides a release method to release resources held
     *   by the search.
     * @throws LDAPException
     */
    public SearchIterator search(MTrace trace, String baseDN, String searchFilter,
            String[] attrsToGet, int scope, int maxEntries, String sortAttr) throws LDAPException {
        return search(trace, new LdapExplicitSearchParameters(baseDN, searchFilter, attrsToGet, scope), maxEntries, sortAttr);
    }

    /**
     * Perform an LDAP search supplied using an LDAPUrl.
     * @return A SearchIterator for looping through the entries returned by the
     *   LDAP search.  It provides a release method to release resources held
     *   by the search.
     * @throws LDAPException
     */
    public SearchIterator search(MTrace trace, LDAPUrl url, int maxEntries, String sortAttr) throws LDAPException {
        return search(trace, new LdapUrlSearchParameters(url), maxEntries, sortAttr);
    }

    /**
     * Performs an LDAP search with the specified parameters.
     * Supports a variety of searches:
     *   <ul>
     *     <li>A search with an explicit set of LDAP parameters:
     *         base dn, search filter, attributes, and scope.
     *     </li>
     *     <li>A search with an LDAPUrl.</li>
     *     <li>A search that uses sorting and paging when
     *         a sort key is provided and the vendor is Microsoft
     *         with virtual list view support. </li>
     *   </ul>
     *
     * @param trace
     * @param params
     * @param maxEntries
     * @param sortAttr
     * @return
     * @throws LDAPException
     */
    public SearchIterator search(MTrace trace, LdapSearchParameters params, int maxEntries, String sortAttr) throws LDAPException {
        if (trace != null) {
            trace.debug("debugRole", "LdapConnection", "search: "
                    + params + " maxEntries ["
                    + maxEntries + "] sortAttribute ["
                    + sortAttr + "]", null);
        }
        // cons is the constraints object of the underlying connection. MaxResults is changed on it
        // and then put back in the finally block. Each iterator constructor issues its first
        // search before that restore runs.
        LDAPSearchConstraints cons = ((LDAPConnection) getHandle()).getSearchConstraints();
        int savedMaxResults = cons.getMaxResults();

        // maxEntries will be used to set the MaxResults constraint for the search operation if maxEntries is non-negative.
        // If maxEntries is negative, the MaxResults will be defined by the applied constraints on the LDAP connection.
        if(maxEntries>=0) {
            cons.setMaxResults(maxEntries);
        }
        try {
            // determine the vendor type (if it is not already) - we are looking for a Microsoft vendor
            LdapVendor vendor = (LdapVendor) getVendorObject();
            int ldapMaxPageSize = LdapVendorMicrosoft.getLdapMaxPageSize();

            // Sorted paging is used only against a Microsoft server that supports the virtual list
            // view, only when a sort attribute is given, and only when no limit applies or the
            // limit is larger than one page. In every other case a plain search returns everything
            // in one result set.
            if (vendor instanceof LdapVendorMicrosoft
                    && ((LdapVendorMicrosoft) vendor).supportsVirtualListViewControl(this)
                    && sortAttr != null
                    && ( maxEntries <= 0 || maxEntries > ldapMaxPageSize )) {

                return new LdapPagedSearchResultsIterator(trace,
                        this,
                        params,
                        maxEntries,
                        sortAttr,
                        cons);
            }
            return new LdapSearchResultsIterator(trace, this, params, maxEntries, cons);
        } finally {
            // Restore the search constraint MaxResults to its previous value
            if(maxEntries>=0) {
                cons.setMaxResults(savedMaxResults);
            }
        }
    }

    /**
     * LdapSearchResultsIterator implements SearchIterator and represents a result set of
     * LDAPEntry objects for a LDAP search.
     * The iterator does not page or handle other details of partition results.
     */
    public static class LdapSearchResultsIterator implements SearchIterator {
        protected LdapConnection mConnection;
        protected LDAPSearchResults mSearchResults;

        /** Constructor
         * @throws LDAPException
         */
        protected LdapSearchResultsIterator(MTrace trace, LdapConnection connection, LdapSearchParameters params, int maxEntries,
                LDAPSearchConstraints cons)
        throws LDAPException {
            if (trace != null) {
                trace.debug("debugRole", "LdapConnection", "Simple searchLDAP: "
                        + params + " maxEntries ["
                        + maxEntries + "]", null);
            }
            mConnection = connection;
            LDAPConnection ldapConn = (LDAPConnection) mConnection.getHandle();
            if (params instanceof LdapExplicitSearchParameters) {
                LdapExplicitSearchParameters explicitParams = (LdapExplicitSearchParameters)params;
                mSearchResults = ldapConn.search(explicitParams.getBaseDN(),
                        explicitParams.getScope(),
                        explicitParams.getSearchString(),
                        explicitParams.getAttributesToGet(), 
                        false,   // attrs only
                        cons);
            } else {
                mSearchResults = LDAPConnection.search(((LdapUrlSearchParameters)params).getLDAPUrl(), cons);
            }
        }

        //
        // Iterator interface implementation
        //

        public boolean hasNext() {
            return mSearchResults.hasMoreElements();
        }

        public Object next() throws LdapSearchException {
            try {
                return mSearchResults.next();
            } catch (LDAPException ex) {
                throw new LdapSearchException(ex);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("LdapConnection.LdapSearchResultsIterator.remove");
        }

        // 
        // Additional methods
        //

        public void release() throws LdapSearchException {
            LDAPConnection ldapConn = (LDAPConnection) mConnection.getHandle();
            try {
                // Abandoning stops the server-side search, so unread entries are dropped.
                ldapConn.abandon(mSearchResults);
            } catch(LDAPException ex) {
                throw new LdapSearchException(ex);
            }
        }
    }

    // 
    // Paged Search Results Iterator and Page Iterator classes
    //

    /**
     * Supports LDAP search with control extensions to produce paged search responses which virtually lists data from a specified index.
     */
    public static class LdapPagedSearchResultsIterator implements SearchIterator {
        protected MTrace mLogger;
        protected LdapConnection mConnection;
        protected LdapSearchParameters mSearchParams;
        protected int mMaxEntries;
        protected String mSortAttribute;
        protected LDAPSearchConstraints mConstraints;

        protected LdapSinglePageSearchResultsIterator mCurrPageSearchResultsIterator = null;
        protected LdapSearchPageControls mLdapSearchPageControls = null;
        protected int mPageSize;
        protected int mPageNum = 0;

        protected int mIndex = 0;

        /**
         * Constructor, which runs the search for the first page.
         * @param logger the logger. It can be null.
         * @param connection an LDAP connection. It can not be null.
         * @param searchParams the search parameters
         * @param maxEntries the maximum allowed number of entries (0 or less means no limit).
         * @param sortAttr the LDAP attribute to sort on. It can not be null.
         * @param connection_search_constraints the search constraints to use
         * @throws LDAPException
         */
        public LdapPagedSearchResultsIterator(MTrace logger, LdapConnection connection, LdapSearchParameters searchParams,
                int maxEntries, String sortAttr, LDAPSearchConstraints connection_search_constraints)
        throws LDAPException {

            mLogger = logger;
            mConnection = connection;
            mSearchParams = searchParams;
            mMaxEntries = maxEntries;
            mSortAttribute = sortAttr;
            mConstraints = connection_search_constraints;

            // The page size is one less than the configured maximum page size and never below 1.
            mPageSize = LdapVendorMicrosoft.getLdapMaxPageSize() - 1;
            if (mPageSize < 1) mPageSize = 1;
            mLdapSearchPageControls = new LdapSearchPageControls(mSortAttribute, mPageSize);
            if (logger != null) {
                logger.debug("debugRole", "LdapConnection", "Paged searchLDAP: "
                        + searchParams + " maxEntries ["
                        + maxEntries + "] sortAttribute ["
                        + sortAttr + "] pageSize ["
                        + mPageSize + "]", null);
            }

            // The first page is searched while the iterator is being built, so search errors
            // appear here rather than on the first hasNext.
            mCurrPageSearchResultsIterator = getNextPage();
        }

        // 
        // Iterator interface implementation
        //
        public boolean hasNext() throws LdapSearchException {
            boolean hasNextFlag = false;
            try {
                int lastPageSize = mLdapSearchPageControls.getContentSize();
                // getContentSize stays -1 until a page has been read to its end and the server's
                // virtual list response has been recorded. From then on, iteration stops once
                // mIndex reaches the reported total, even if the last page still has entries.
                if (lastPageSize >= 0 && mIndex >= lastPageSize) {
                    return (hasNextFlag = false);
                }
                // A positive mMaxEntries caps the total across all pages. A value of 0 or less
                // means no cap.
                if (mMaxEntries > 0 && mIndex >= mMaxEntries) {
                    return (hasNextFlag = false);
                }
                if (mCurrPageSearchResultsIterator.hasNext()) {
                    return (hasNextFlag = true);
                }
                try {
                    // The current page is used up but the total is not reached, so the next page
                    // is requested, starting right after the last entry returned.
                    mCurrPageSearchResultsIterator = getNextPage();
                } catch (LDAPException ex) {
                    throw new LdapSearchException(ex);
                }
                return (hasNextFlag = mCurrPageSearchResultsIterator.hasNext());
            } finally {
                // A false answer releases the current page. This also happens when paging throws,
                // because hasNextFlag is still false then. Callers that stop early must call
                // release themselves.
                if (!hasNextFlag) release();
            }
        }

        public Object next() throws LdapSearchException {
            // next() calls hasNext itself, which may fetch the next page or release the iterator.
            if (!hasNext()) {
                throw new LdapSearchException("hasNext() has not been called before calling next() LdapSearchPagesIterator");
            }
            mIndex ++;
            return mCurrPageSearchResultsIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException("LdapConnection.LdapSearchPagesIterator.remove");
        }

        // 
        // Additional methods
        //

        public void release() throws LdapSearchException {
            if (mCurrPageSearchResultsIterator != null) {
                mCurrPageSearchResultsIterator.release();
            }
        }
        protected LdapSinglePageSearchResultsIterator getNextPage() throws LDAPException {
            mPageNum++;
            LDAPControl[] pageControls = mLdapSearchPageControls.getPageControls();
            // The cast relies on getPageControls placing the virtual list control at index 1 and
            // the sort control at index 0.
            LDAPVirtualListControl vlvCtrl= (LDAPVirtualListControl)pageControls[1]; 

            // The offset is the position of the first entry of the page to return,
            // with 1 based notion, i.e. 1 is the 1st entry.
            int offset = mIndex + 1; 
            // The page holds mPageSize entries starting at offset, since none are requested before
            // it and mPageSize - 1 after it. With a page size of 999 and 999 entries already
            // returned, offset is 1000 and the page covers entries 1000 to 1998.
            vlvCtrl.setRange(offset, 0, mPageSize - 1);
            mConstraints.setServerControls(pageControls);

            return new LdapSinglePageSearchResultsIterator(mLogger, mPageNum, mConnection, mSearchParams,
                    mConstraints, mLdapSearchPageControls);
        }
    }

    private static class LdapSinglePageSearchResultsIterator implements SearchIterator {
        protected int mPageNum;
        protected LdapConnection mConnection;
        protected LDAPSearchResults mSearchResults;
        protected LdapSearchPageControls mLdapSearchPageControls;

        protected Object mNextObject = null;
        protected LDAPException mNextObjectException = null;

        protected int mCurrPageSize = 0;

        /**
         * Constructor
         * @param logger
         * @param pageNum
         * @param connection
         * @param params
         * @param cons
         * @param searchPageControls
         * @throws LDAPException
         * @throws LdapSearchException
         */
        protected LdapSinglePageSearchResultsIterator(MTrace logger, int pageNum, LdapConnection connection, LdapSearchParameters params,
                LDAPSearchConstraints cons, LdapSearchPageControls searchPageControls)
        throws LDAPException {

            mPageNum = pageNum;
            mConnection = connection;
            mLdapSearchPageControls = searchPageControls;
            if (logger != null) {
                logger.debug("debugRole", "LdapConnection", "Single Page searchLDAP: pageNum ["
                        + mPageNum + "] "
                        + params, null);
            }
            LDAPConnection ldapConn = (LDAPConnection) mConnection.getHandle();

            if (params instanceof LdapExplicitSearchParameters) {
                LdapExplicitSearchParameters explicitParams = (LdapExplicitSearchParameters)params;
                mSearchResults = ldapConn.search(explicitParams.getBaseDN(),
                        explicitParams.getScope(),
                        explicitParams.getSearchString(),
                        explicitParams.getAttributesToGet(), 
                        false,   // attrs only
                        cons);
            } else if (params instanceof LdapUrlSearchParameters) {
                mSearchResults = LDAPConnection.search(((LdapUrlSearchParameters)params).getLDAPUrl(), cons);
            }

            // Prefetch the first entry of the page
            if (mSearchResults == null) {
                return;
            }
            // The first entry is fetched ahead of time so hasNext can answer without a server
            // call. A read error is kept in mNextObjectException instead of being thrown here.
            if (hasNextObject()) {
                mNextObject = getNextObject();
            }
        }

        protected boolean hasNextObject() {
            // This runs whenever the result set looks exhausted, so the response controls are read
            // only once the server has finished sending the page.
            boolean hasNextObject = mSearchResults.hasMoreElements();
            if (hasNextObject == false) {
                //begin pagedResult extensions
                LDAPControl [] responseControls = ((LDAPConnection) mConnection.getHandle()).getResponseControls();
                LDAPVirtualListResponse vlvResponse = null;
                if(responseControls != null){
                    for(int i = 0; i < responseControls.length; i++){
                        if(responseControls[i] instanceof LDAPVirtualListResponse){
                            // VLV response control received => virtual list view is supported.
                            vlvResponse = (LDAPVirtualListResponse) responseControls[i];
                            break;
                        }
                    }
                }
                // A page that ends without a virtual list response cannot report the total size,
                // so paging cannot continue safely and this is treated as an error.
                if (null == vlvResponse) {
                    throw new LdapSearchException("Received a null Virtual List Response Control");
                }
                int pageOffset = 0;
                // The server reports positions starting at 1. Subtracting 1 and flooring at 0
                // gives the start index counting from 0. For example, a first position of 1000
                // gives 999.
                int actualOffset = vlvResponse.getFirstPosition() - 1;
                mLdapSearchPageControls.setPageStartIndex(Math.max(0, actualOffset - pageOffset));
                mLdapSearchPageControls.setContentSize(vlvResponse.getContentCount());
            }
            return hasNextObject;
        }

        // 
        // Iterator interface implementation
        //
        public boolean hasNext() {
            // A pending read error also counts as a next element, so that the caller reaches
            // next() and receives the exception.
            return mNextObject != null || mNextObjectException != null;
        }


        protected Object getNextObject() {
            // Capture the LDAPEntry value
            Object entry = null;
            // Null entries are skipped until a real entry arrives or hasNextObject reports that
            // the page is exhausted.
            while (true) {
                try {
                    entry = mSearchResults.next();
                } catch (LDAPException ex) {
                    mNextObjectException = ex;
                    return null;
                }
                if (entry == null) {
                    if (hasNextObject() == false) {
                        // No more entry
                        return null;
                    }
                } else {
                    // not null entry
                    break;
                }
            }
            if (entry != null) {
                mCurrPageSize ++;
            }

            return entry;
        }

        public Object next() throws LdapSearchException {
            // Preconditions
            if (mNextObjectException != null) {
                throw new LdapSearchException(mNextObjectException);
            }

            // Capture the LDAPEntry value
            Object entry = mNextObject;

            // Determine the next entry
            if (hasNextObject()) {
                mNextObject = getNextObject();
            } else {
                mNextObject = null;
            }
            return entry;
        }

        public void remove() {
            throw new UnsupportedOperationException("LdapConnection.LdapSearchPageResultsIterator.remove");
        }

        // 
        // Additional methods
        //

        public void release() throws LdapSearchException {
            LDAPConnection ldapConn = (LDAPConnection) mConnection.getHandle();
            try {
                ldapConn.abandon(mSearchResults);
            } catch(LDAPException ex) {
                throw new LdapSearchException(ex);
            }
        }
    }

    /**
     * Container for search parameters that support both explicit parameters
     * and LDAPUrl.
     */
    public static class LdapSearchParameters {
    }

    public static class LdapExplicitSearchParameters extends LdapSearchParameters {
        protected String mBaseDN;
        protected String mSearchString;
        protected String[] mAttributesToGet;
        protected int mScope;

        public LdapExplicitSearchParameters(String baseDN, String searchString, String[] attrsToGet,
                int scope) {
            mBaseDN = baseDN;
            mSearchString = searchString;
            mAttributesToGet = attrsToGet;
            mScope = scope;
        }

        //
        // Inquiries
        //
        public String getBaseDN() {
            return mBaseDN;
        }

        public String getSearchString() {
            return mSearchString;
        }

        public String[] getAttributesToGet() {
            return mAttributesToGet;
        }

        public int getScope() {
            return mScope;
        }

        public String toString() {
            return "baseDN [" + getBaseDN() + "] searchFilter [" + getSearchString() + "] attributesToGet [" + (getAttributesToGet() != null?Arrays.asList(getAttributesToGet()):null) + "] scope [" + getScope() + "]";
        }
    }

    /**
     * This class is not static, so it needs an enclosing LdapConnection to create it.
     */
    public class LdapUrlSearchParameters extends LdapSearchParameters {
        protected LDAPUrl mLdapUrl;

        public LdapUrlSearchParameters(LDAPUrl ldapUrl) {
            this(ldapUrl, 0);
        }
        public LdapUrlSearchParameters(LDAPUrl ldapUrl, int maxEntries) {
            mLdapUrl = ldapUrl;
        }

        //
        // Inquiries
        //
        public LDAPUrl getLDAPUrl() {
            return mLdapUrl;
        }
    }

    // 
    // Search paging information
    //
    static protected class LdapSearchPageControls {
        private String sortAttribute;
        private int pageSize = 100;
        private int pageStartIndex = 0;
        /**
         * A value of -1 means the total size is not yet known.
         */
        private int contentSize = -1;
        private LDAPControl[] pageControls=null;

        // Constructors
        LdapSearchPageControls(String inSortAttribute, int inPageSize) {
            sortAttribute = inSortAttribute;
            pageSize = inPageSize;
        }

        // Accessors
        protected int getPageStartIndex() {
            return pageStartIndex;
        }
        protected int getContentSize() {
            return contentSize;
        }

        // Mutators
        protected void setPageStartIndex(int inPageStartIndex) {
            pageStartIndex = inPageStartIndex;
            return;
        }
        protected void setContentSize(int inSize) {
            contentSize = inSize;
            return;
        }

        // Additional methods
        protected LDAPControl[] getPageControls() {
            if (pageControls != null) {
                return pageControls;
            }
            // Prepare server controls to configure how search results are sorted, paged, and accessed.
            pageControls = new LDAPControl[2];

            // Request entries to be sorted
            pageControls[0] = new LDAPSortControl(new LDAPSortKey(sortAttribute), true);

            // Request virtual list view to be used
            // Initial configuration positions the list by the value "A"
            pageControls[1] = new LDAPVirtualListControl("A", 0, pageSize - 1);

            return pageControls;
        }
    }

    /**
     * An exception including an LDAP exception.
     */
    public static class LdapSearchException extends RuntimeException {
        public LdapSearchException(Throwable ex) {
            super(ex);
        }
        public LdapSearchException(String message) {
            super(message);
        }
        public LDAPException getLDAPException() {
            Throwable ex = getCause();
            // This is null when the exception was built from a message and not from an
            // LDAPException.
            if (ex instanceof LDAPException) {
                return (LDAPException)ex;
            } else {
                return null;
            }
        }
    }

    /**
     * An iterator of LDAPEntry values.
     * In addition to iteration methods, it provides a method to release resources
     * (such as readers) used in the iteration.
     * Should be released in a finally block.
     */
    public interface SearchIterator extends Iterator {

        /**
         * Release resources used by this iterator. Should be called in a finally block.
         * @throws LdapSearchException
         */
        public void release();
    }

    /**
     * This class defines an LDAP rebind class to be used in the LDAP connection to be created.
     * This is mainly used to deal with LDAP referrals and authentication components expressed with external settings.
     * @see LdapConnectionFactory
     */
    protected static class LdapRebind implements LDAPRebind {
        LdapConnectionFactory mConnectionFactory;
        protected String mPrimSecurityPrincipal = null;
        protected char[] mPrimCredential = null;

        /**
         * Constructs a new instance of LdapRebind.
         * @param connectionFactory the parent LDAP connection factory. It cannot be null.
         */
        public LdapRebind(LdapConnectionFactory connectionFactory) {
            mConnectionFactory = connectionFactory;
        }

        /**
         * Gets the LDAPRebindAuth object that will be used to authenticate the client application to the LDAP server
         * before following the referral. The instance is found from the referrals child connections.
         * Implemented as part of the LDAPRebind interface.
         * @param hostName The name of the server to rebind to.
         * @param portNum The port number of the server to rebind to
         * @return The LDAPRebindAuth object used during authentication to rebind to an LDAP
         * server when referral is followed.
         */
        public LDAPRebindAuth getRebindAuthentication(String hostName, int portNum) {

            Iterator referrals = mConnectionFactory.getReferrals();

            while(referrals.hasNext()) {
                ReferralLdapConnectionFactory r = (ReferralLdapConnectionFactory) referrals.next();

                // The first referral factory that matches the host and port supplies the rebind
                // credentials. With no match, the parent factory's credentials are used.
                if(r.matchesUrl(hostName, portNum)) {
                    return r.getLdapRebindAuth();
                }
            }
            // fall back to default
            return mConnectionFactory.getLdapRebindAuth();
        }
    }
}
