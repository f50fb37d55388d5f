package com.tibco.runtime.pool.ldap;

import java.net.MalformedURLException;
import java.util.HashMap;

import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPUrl;

/**
 * Container for LDAP referral connection factories. Contains the URL, Security Principal, and Credential of a referral
 * as a HashMap and provides convenient accessors for their values. ReferralLdapConnectionFactory(s) are contained in a
 * LdapConnectionFactory as its referrals.
 *
 */
public class ReferralLdapConnectionFactory extends HashMap {
    /**
     * These are the map keys for the three values. A plain put with them bypasses the setters, so
     * host, port and the cached rebind auth are not updated.
     */
    public static final String KEY_URL = "URL";

    public static final String KEY_SECURITY_PRINCIPAL = "SecurityPrincipal";

    public static final String KEY_CREDENTIAL = "Credential";

    /**
     * Host of the referral LDAP server derived from the URL.
     */
    protected String mHost;

    /**
     * Port of the referral LDAP server derived from the URL.
     */
    protected int mPort;

    /**
     * True if the URL is malformed, false otherwise.
     */
    protected boolean mUrlMalformed = false;

    /**
     * Referrals LDAP Rebind Authorization
     */
    protected LDAPRebindAuth mLdapRebindAuth = null;

    /**
     * Creates a default ReferralLdapConnectionFactory.
     */
    public ReferralLdapConnectionFactory() {
        // Without a URL, the host stays null and matchesUrl returns false for every host.
        super();
    }

    /**
     * Creates a ReferralLdapConnectionFactory with the given initial capacity.
     */
    public ReferralLdapConnectionFactory(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a ReferralLdapConnectionFactory with the given URL, Security Principal, and Credential.
     */
    public ReferralLdapConnectionFactory(String aURL, String aSecurityPrincipal, char [] aCredential) {
        // Going through the setters fills both the map and the derived host and port.
        super();
        setURL(aURL);
        setSecurityPrincipal(aSecurityPrincipal);
        setSecurityCredential(aCredential);
    }

    /**
     * Returns the URL of the referral LDAP server.
     */
    public String getURL() {
        return (String) this.get(KEY_URL);
    }

    /**
     * Sets the URL of the referral LDAP server.
     */
    public void setURL(String aURL) {
        // The URL is stored before parsing, so getURL returns even a malformed one. A failed parse
        // keeps any earlier host and port.
        this.put(KEY_URL, aURL);
        try {
            LDAPUrl url = new LDAPUrl(aURL);
            mHost = url.getHost();
            mPort = url.getPort();
            mUrlMalformed = false;
        } catch (MalformedURLException urlEx) {
            mUrlMalformed = true;
        }
    }

    /**
     * Returns the Security Principal for the referral LDAP server.
     */
    public String getSecurityPrincipal() {
        return (String) this.get(KEY_SECURITY_PRINCIPAL);
    }

    /**
     * Sets the Security Principal of the referral LDAP server.
     */
    public void setSecurityPrincipal(String aSecurityPrincipal) {
        this.put(KEY_SECURITY_PRINCIPAL, aSecurityPrincipal);
        mLdapRebindAuth = null;
    }

    /**
     * Returns the Credential for the referral LDAP server.
     */
    public char[] getSecurityCredential() {
        return (char[]) this.get(KEY_CREDENTIAL);
    }

    /**
     * Sets the Credential of the referral LDAP server.
     */
    public void setSecurityCredential(char[] aCredential) {
        this.put(KEY_CREDENTIAL, aCredential);
        mLdapRebindAuth = null;
    }

    /**
     * Checks if the the referral LDAP server at the given host, and port matches this referral.
     */
    public boolean matchesUrl(String aHost, int aPort) {
        // A malformed URL never matches.
        if (mUrlMalformed) {
            return false;
        }

        if (aHost == null) {
            return false;
        }

        if (aHost.equalsIgnoreCase(mHost) == false) {
            return false;
        }

        if (aPort != mPort) {
            return false;
        }

        return true;
    }

    public LDAPRebindAuth getLdapRebindAuth() {

        if (mLdapRebindAuth == null) {
            // As in LdapConnectionFactory, a missing credential rebinds with none. The result is
            // reused until a principal or credential setter clears it.
            char[] credential = this.getSecurityCredential();
            mLdapRebindAuth = new LDAPRebindAuth(this.getSecurityPrincipal(), credential == null ? null : new String(credential));
        }

        return mLdapRebindAuth;
    }

}
