package com.tibco.runtime.pool.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.runtime.pool.ConnectionTestException;
import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapPoolTest {

    static InMemoryDirectoryServer directory, remote;
    static String url, remoteUrl;

    /** Presents the root DSE a Microsoft directory would: all attributes, and its naming context. */
    static class MicrosoftRootDse extends InMemoryOperationInterceptor {
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            com.unboundid.ldap.sdk.ReadOnlySearchRequest search = request.getRequest();
            if (search.getBaseDN().isEmpty() && search.getScope() == SearchScope.BASE) {
                SearchRequest all = search.duplicate();
                all.setAttributes("*", "+");
                request.setRequest(all);
            }
        }
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            if (result.getSearchEntry().getDN().isEmpty()) {
                Entry entry = result.getSearchEntry().duplicate();
                entry.addAttribute("rootDomainNamingContext", "dc=example,dc=com");
                result.setSearchEntry(entry);
            }
        }
    }

    static InMemoryDirectoryServer start(String base, String bindDn, String password, boolean authRequired, InMemoryOperationInterceptor interceptor) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addAdditionalBindCredentials(bindDn, password);
        config.setSchema(null);
        if (authRequired) config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        if (interceptor != null) config.addInMemoryOperationInterceptor(interceptor);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        return server;
    }

    @BeforeClass
    public static void startDirectories() throws Exception {
        remote = start("dc=other,dc=com", "cn=ref", "refpw", true, null);
        remote.add("dn: dc=other,dc=com", "objectClass: top", "objectClass: domain", "dc: other");
        remote.add("dn: cn=far,dc=other,dc=com", "objectClass: person", "cn: far", "sn: far");
        remoteUrl = "ldap://127.0.0.1:" + remote.getListenPort();

        directory = start("dc=example,dc=com", "cn=admin", "secret", false, new MicrosoftRootDse());
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        for (int i = 25; i >= 1; i--) {
            String uid = String.format("user%02d", i);
            directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: person", "uid: " + uid,
                    "cn: " + uid, "sn: " + i, "userPassword: pw" + i);
        }
        directory.add("dn: ou=remote,dc=example,dc=com", "objectClass: referral", "objectClass: extensibleObject",
                "ou: remote", "ref: " + remoteUrl + "/dc=other,dc=com");
        url = "ldap://127.0.0.1:" + directory.getListenPort();
    }

    @AfterClass
    public static void stopDirectories() {
        directory.shutDown(true);
        remote.shutDown(true);
    }

    static List<String> names(LdapConnection.SearchIterator results) {
        List<String> names = new ArrayList<>();
        while (results.hasNext()) names.add(((LDAPEntry) results.next()).getDN());
        return names;
    }

    static LdapConnection connect(LdapConnectionFactory factory) {
        return (LdapConnection) factory.allocate();
    }

    @Test
    public void boundAndAnonymousPooledConnectionsSearch() throws Exception {
        ConnectionPoolImpl pool = new ConnectionPoolImpl(1, 2, 0, new LdapConnectionFactory(3, url, "cn=admin", "secret".toCharArray(), null));
        try {
            LdapConnection bound = (LdapConnection) pool.getConnection();
            bound.test();
            assertEquals(25, names(bound.search(null, "ou=people,dc=example,dc=com", "(objectClass=person)", new String[] {"cn"}, 2, 0, null)).size());
            LdapConnection.SearchIterator limited = bound.search(null, "ou=people,dc=example,dc=com", "(objectClass=person)", null, 2, 5, null);
            int read = 0;
            try {
                while (limited.hasNext()) {
                    limited.next();
                    read++;
                }
                fail();
            } catch (LdapConnection.LdapSearchException e) {
                assertEquals(4, e.getLDAPException().getLDAPResultCode());
            }
            assertEquals(5, read);
            pool.returnObject(bound);
        } finally {
            pool.destroy();
        }
        LdapConnection anonymous = connect(new LdapConnectionFactory(3, url, null, null, null));
        String filter = LdapConnection.getActiveUserSearch(LdapVendor.SUN_LDAP, "uid=user07", anonymous);
        assertEquals("(&(uid=user07)(!(nsaccountlock=true)))", filter);
        assertEquals(List.of("uid=user07,ou=people,dc=example,dc=com"),
                names(anonymous.search(null, "dc=example,dc=com", filter, null, 2, 0, null)));
        assertEquals("(&(a=1)(b=2))", LdapConnection.prepCombinedFilter("&", "a=1", "(b=2)"));
        assertEquals("(x=1)", LdapConnection.getActiveUserSearch(LdapVendor.UNKNOWN_LDAP, "(x=1)", anonymous));
    }

    @Test
    public void searchParameterTestsReportTheirProblem() throws Exception {
        LdapConnection c = connect(new LdapConnectionFactory(3, url, "cn=admin", "secret".toCharArray(), null));
        c.testSearchParameters("ou=people,dc=example,dc=com", "(uid=user01)", new String[] {"cn"});
        String[][] cases = {
            {"ou=people,dc=example,dc=com", "(uid=nobody)", "cn", "No entries match the search ([ou=people,dc=example,dc=com], [(uid=nobody)])"},
            {"ou=people,dc=example,dc=com", "(uid=user01)", "mail", "Attributes mail were not found by the search ([ou=people,dc=example,dc=com], [(uid=user01)])"},
            {"ou=nowhere,dc=example,dc=com", "(uid=user01)", "cn", "Testing the search ([ou=nowhere,dc=example,dc=com], [(uid=user01)]) failed:"},
        };
        for (String[] test : cases) {
            try {
                c.testSearchParameters(test[0], test[1], new String[] {test[2]});
                fail();
            } catch (ConnectionTestException e) {
                assertTrue(e.getMessage(), e.getMessage(Locale.ROOT).startsWith(test[3]));
            }
        }
    }

    @Test
    public void isAuthenticatedChecksAUsersPassword() throws Exception {
        LdapConnectionFactory factory = new LdapConnectionFactory(3, url, "cn=admin", "secret".toCharArray(), null);
        assertTrue(connect(factory).isAuthenticated("uid=user03,ou=people,dc=example,dc=com", "pw3"));
        assertFalse(connect(factory).isAuthenticated("uid=user03,ou=people,dc=example,dc=com", "wrong"));
        assertFalse(connect(factory).isAuthenticated("uid=user03,ou=people,dc=example,dc=com", ""));
    }

    @Test
    public void referralsAreFollowedWithTheirOwnCredentials() throws Exception {
        LdapConnectionFactory factory = new LdapConnectionFactory(3, url, null, null, null);
        factory.addReferral(remoteUrl, "cn=ref", "refpw".toCharArray());
        assertEquals(List.of("cn=far,dc=other,dc=com"),
                names(connect(factory).search(null, "ou=remote,dc=example,dc=com", "(cn=far)", null, 2, 0, null)));

        LdapConnection anonymous = connect(new LdapConnectionFactory(3, url, null, null, null));
        try {
            anonymous.search(null, "ou=remote,dc=example,dc=com", "(cn=far)", null, 2, 0, null);
            fail();
        } catch (LDAPException e) {
            assertEquals(50, e.getLDAPResultCode());
        }
    }

    @Test
    public void microsoftDirectoriesGetSortedPagedSearches() throws Exception {
        LdapConnection c = connect(new LdapConnectionFactory(3, url, "cn=admin", "secret".toCharArray(), null));
        assertEquals(LdapVendor.MICROSOFT_ADS_LDAP, c.getVendorObject());
        assertEquals("Microsoft Active Directory", LdapVendor.MICROSOFT_ADS_LDAP.toString(Locale.ROOT));
        int pageSize = LdapVendorMicrosoft.getLdapMaxPageSize();
        LdapVendorMicrosoft.setLdapMaxPageSize(6);
        try {
            List<String> all = names(c.search(null, "ou=people,dc=example,dc=com", "(objectClass=person)", new String[] {"cn"}, 2, 0, "cn"));
            assertEquals(25, all.size());
            List<String> sorted = new ArrayList<>(all);
            sorted.sort(null);
            assertEquals(sorted, all);
            LdapConnection other = connect(new LdapConnectionFactory(3, url, "cn=admin", "secret".toCharArray(), null));
            assertEquals(all.subList(0, 12), names(other.search(null, "ou=people,dc=example,dc=com", "(objectClass=person)", null, 2, 12, "cn")));
        } finally {
            LdapVendorMicrosoft.setLdapMaxPageSize(pageSize);
        }
    }
}
