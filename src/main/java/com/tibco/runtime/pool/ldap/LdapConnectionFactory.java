package com.tibco.runtime.pool.ldap;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSocketFactory;

/**
 * Concrete instance of ConnectionFactory to send transactions to a LDAP directory. This factory interface is used by a
 * ConnectionPool for allocating and deallocating connections to LDAP directories. You can also allocate a
 * LdapConnection object directly from the factory.
 *
 */
public class LdapConnectionFactory implements ConnectionFactory {
    /**
     * Default LDAP Protocol Version - LDAP Version 3
     */
    public static final int DEF_PROTOCOL_VERSION = 3;

    /**
     * Default Max Referral Hops - 5
     */
    public static final int DEF_MAX_REF_HOPS = 5;

    /**
     * This is a logical name set only through setName; toString does not include it.
     */
    protected String mName = null;

    /**
     * The LDAP Protocol Version.
     */
    protected int mProtocolVersion = LdapConnectionFactory.DEF_PROTOCOL_VERSION;

    /**
     * The LDAP Server HOST URL.
     */
    protected String mURL = null;

    /**
     * The LDAP Server Security Principal.
     */
    protected String mSecurityPrincipal = null;

    /**
     * The LDAP Server Security Credential.
     */
    protected char[] mCredential = null;

    /**
     * The LDAP Server Security Socket Factory.
     */
    protected transient LDAPSocketFactory mSocketFactory = null;

    /**
     * The LDAP rebind authentication built from the security principal and credential.
     */
    protected LDAPRebindAuth mLdapRebindAuth = null;

    /**
     * ReferralLdapConnectionFactories for each referral.
     */
    protected List mRefLdapList = new ArrayList(4);

    /**
     * LDAP Max Referral Hops.
     */
    protected int mMaxRefHops = LdapConnectionFactory.DEF_MAX_REF_HOPS;

    /**
     * LDAP de-reference aliases.
     */
    protected boolean mDerefAlias = false;

    /**
     * Allocate new LdapConnectionFactory for specified parameters.
     *
     * @param aProtocolVersion
     *            LDAP Protocl Version.
     * @param aUrl
     *            URL of LDAP host. Ex: "ldap://ldap.example:389".
     * @param aSecurityPrincipal
     *            Login principal for LDAP server.
     * @param aCredential
     *            Login password for LDAP server.
     * @param aSocketFactory
     *            LDAP protocol socket factory.
     */
    public LdapConnectionFactory(int aProtocolVersion, String aUrl,
            String aSecurityPrincipal, char[] aCredential, LDAPSocketFactory aSocketFactory) {

        mProtocolVersion = aProtocolVersion;
        mURL = aUrl;
        mSecurityPrincipal = aSecurityPrincipal;
        // The array is stored by reference. Later edits by the caller show through
        // getSecurityCredential, but not through a rebind auth already built, since that holds its
        // own String copy.
        mCredential = aCredential;
        mSocketFactory = aSocketFactory;
    }

    /**
     * Sets a logical name for this connection factory.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns the logical name of this connection factory.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the LDAP Protocol Version.
     */
    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * Sets the LDAP Protocol Version.
     */
    public void setProtocolVersion(int aProtocolVersion) {
        mProtocolVersion = aProtocolVersion;
    }

    /**
     * Returns the URL to the LDAP server.
     */
    public String getURL() {
        return mURL;
    }

    /**
     * Sets the URL to the LDAP server.
     */
    public void setURL(String aURL) {
        mURL = aURL;
    }

    /**
     * Returns the login principal for LDAP server.
     */
    public String getSecurityPrincipal() {
        return mSecurityPrincipal;
    }

    /**
     * Sets the login principal for LDAP server.
     */
    public void setSecurityPrincipal(String aSecurityPrincipal) {
        mSecurityPrincipal = aSecurityPrincipal;
        // Dropping the cached rebind auth makes getLdapRebindAuth rebuild it with the new
        // principal. The URL and socket factory setters keep it.
        mLdapRebindAuth = null;
    }

    /**
     * Returns the login password for LDAP server.
     */
    public char[] getSecurityCredential() {
        return mCredential;
    }

    /**
     * Sets the login password for LDAP server.
     */
    public void setSecurityCredential(char[] aSecurityCredential) {
        mCredential = aSecurityCredential;
        // Cleared for the same reason as in setSecurityPrincipal.
        mLdapRebindAuth = null;
    }

    /**
     * Returns the LDAP protocol socket factory.
     */
    public LDAPSocketFactory getLdapSocketFactory() {
        return mSocketFactory;
    }

    /**
     * Sets the LDAP protocol socket factory.
     */
    public void setLdapSocketFactory(LDAPSocketFactory aLdapSocketFactory) {
        mSocketFactory = aLdapSocketFactory;
    }

    /**
     * Returns the LdapRebindAuth object. This creates an LDAPRebindAuth object if one does not already exist.
     */
    public LDAPRebindAuth getLdapRebindAuth() {
        if (mLdapRebindAuth == null) {
            // An anonymous factory has no credential and rebinds with none. The auth built here is
            // reused until a principal or credential setter clears it.
            char[] credential = this.getSecurityCredential();
            mLdapRebindAuth = new LDAPRebindAuth(this.getSecurityPrincipal(), credential == null ? null : new String(credential));
        }
        return mLdapRebindAuth;
    }

    /**
     * Returns the LDAP Max Referral Hops.
     */
    public int getMaxReferralHops() {
        return mMaxRefHops;
    }

    /**
     * Sets the LDAP Max Referral Hops.
     */
    public void setMaxReferralHops(int aMaxRefHops) {
        mMaxRefHops = aMaxRefHops;
    }

    /**
     * Returns true for LDAP de-reference aliases.
     */
    public boolean getDerefAlias() {
        return mDerefAlias;
    }

    /**
     * Sets the LDAP de-reference aliases.
     */
    public void setDerefAlias(boolean aDerefAlias) {
        mDerefAlias = aDerefAlias;
    }

    /**
     * Clear referrals
     */
    public void clearReferrals() {
        mRefLdapList.clear();
    }

    /**
     * Returns the number of referrals.
     */
    public int getReferralsSize() {
        return mRefLdapList.size();
    }

    /**
     * Adds referrals to this LdapConnectionFactory
     */
    public void addReferrals(List refs) {
        // Elements are appended as given, duplicates included. Nothing checks that they are
        // ReferralLdapConnectionFactory instances.
        mRefLdapList.addAll(refs);
    }

    /**
     * Adds a referral to this LdapConnectionFactory
     */
    public void addReferral(ReferralLdapConnectionFactory ref) {
        // Duplicates are kept, and getReferrals yields referrals in insertion order.
        mRefLdapList.add(ref);
    }

    /**
     * Adds a referral to this LdapConnectionFactory given its components: url, security principal, and credential.
     */
    public void addReferral(String aURL, String aSecurityPrincipal, char[] aCredential) {
        // The referral parses its URL on construction. A malformed one is still added but never
        // matches in matchesUrl.
        mRefLdapList.add(new ReferralLdapConnectionFactory(aURL, aSecurityPrincipal, aCredential));
    }

    /**
     * Returns all the referrals of this LdapConnectionFactory, which is an iterator over the referral
     * objects.
     */
    public Iterator getReferrals() {
        // The iterator reads the live list. Adding or clearing referrals during iteration makes it
        // fail with ConcurrentModificationException.
        return mRefLdapList.iterator();
    }

    /**
     * Allocate a new LdapConnection for coonection with the LDAP server.
     */
    @Override
    public com.tibco.runtime.pool.Connection allocate() throws AllocationException,
    ServerNotAvailableException {
        // A new LdapConnection is created on every call, and the factory keeps no reference to it.
        return new LdapConnection(this);
    }

    /**
     * Deallocate the underlying LdapConnection.
     */
    @Override
    public void destroy(com.tibco.runtime.pool.Connection aConn) {
        ((LdapConnection) aConn).destroy();
    }

    /**
     * This returns the constant 5, not a value set with setMaxReferralHops.
     */
    public static int getDefaultMaxReferralHops() {
        return DEF_MAX_REF_HOPS;
    }

    /**
     * Returns a string representation for the this object.
     */
    @Override
    public String toString() {
        return this.getURL() + ":" + this.getSecurityPrincipal() + ((mSocketFactory != null) ? ":ssl" : "");
    }
}
