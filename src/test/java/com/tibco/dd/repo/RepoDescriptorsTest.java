/*
 * Builds a repository instance descriptor from four configuration kinds, round-trips it and checks
 * the connection URL each kind produces. An HTTP URL carries the instance name with its dot as an
 * underscore, the server and a timeout of 600 that the test never sets. It adds the user and the
 * stored password only when a user is given. A display form masks the password, and a user-less
 * form adds an administrator path. A password stored with a #!! prefix also reads back, and
 * RepoConfigUrl is compared by URL and instance ID.
 */
package com.tibco.dd.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.security.ObfuscationEngine;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiParserTest;

import java.util.List;
import org.junit.Test;

public class RepoDescriptorsTest {

    static HttpRepoInstanceConfiguration http(String url, String user) {
        // An https URL picks the HTTPS subclass; credentials are set only when a user is given,
        // which decides whether the URL carries userName and password.
        HttpRepoInstanceConfiguration http = url.startsWith("https") ? new HttpsRepoInstanceConfiguration() : new HttpRepoInstanceConfiguration();
        http.setName(url);
        http.setHttpURL(url);
        http.setInstanceName("proj.one");
        http.setServerName("srv");
        if (user != null) {
            http.setUserName(user);
            http.setPassword("pw".toCharArray());
        }
        return http;
    }

    @Test
    public void repoInstanceReadsWritesAndBuildsItsUrls() throws Exception {
        RepoInstance dd = new RepoInstance();
        HttpRepoInstanceConfiguration http = http("http://host:8080", "admin");
        dd.addAvailableConfiguration(http);
        dd.addAvailableConfiguration(http("https://secure", null));
        RvRepoInstanceConfiguration rv = new RvRepoInstanceConfiguration();
        rv.setName("rv");
        rv.setInstanceName("proj");
        rv.setService("7500");
        rv.setOperationRetry(3);
        rv.setRegionalSubject("subj");
        dd.addAvailableConfiguration(rv);
        LocalRepoInstanceConfiguration local = new LocalRepoInstanceConfiguration();
        local.setEncoding("UTF-8");
        dd.addAvailableConfiguration(local);
        // Selection is by object; the first HTTP configuration is chosen, so the copy's selection
        // holds its password.
        dd.setSelectedRepoInstanceConfiguration(http);

        RepoInstance copy = new RepoInstance();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        List configs = copy.getAvailableConfigurations();
        assertEquals(4, configs.size());
        assertEquals("https://secure", ((HttpRepoInstanceConfiguration) configs.get(1)).getHttpURL());
        RvRepoInstanceConfiguration rvCopy = (RvRepoInstanceConfiguration) configs.get(2);
        assertEquals("subj", rvCopy.getRegionalSubject());
        assertEquals(3, rvCopy.getOperationRetry());
        assertEquals("UTF-8", ((LocalRepoInstanceConfiguration) configs.get(3)).getEncoding());
        assertEquals("pw", new String(copy.getSelectedRepoInstanceConfiguration().getPassword()));

        String stored = http.getEncryptedPassword();
        // The password in the URL is the stored form the configuration keeps, not the plain pw;
        // proj.one appears as proj_one, and the timeout is 600 without being set.
        assertEquals("http://host:8080?proj_one&userName=admin&server=srv&timeout=600&password=" + stored, copy.getRepoURL());
        // The user-less form inserts the administrator path and drops both userName and password.
        assertEquals("http://host:8080/administrator/repo?proj_one&server=srv&timeout=600", copy.getRepoURLWithoutUser());
        assertEquals("http://host:8080?proj_one&userName=admin&server=srv&timeout=600&password=**", http.getDisplayableRepoURL());
        assertEquals("https://secure?proj_one&server=srv&timeout=600", ((HttpRepoInstanceConfiguration) configs.get(1)).getRepoURL());
        // The rv configuration builds a colon-separated URL from instance name, service, retry
        // count and regional subject.
        assertEquals("tibcr@proj:service=7500:operationRetry=3:regionalSubject=subj", rvCopy.getRepoURL());
        copy.setSelectedRepoInstanceConfiguration((RepoInstanceConfiguration) configs.get(3));
        // The local configuration yields an empty URL.
        assertEquals("", copy.getRepoURL());
    }

    @Test
    public void commonProfilePasswordsStillDecrypt() throws Exception {
        HttpRepoInstanceConfiguration http = new HttpRepoInstanceConfiguration();
        http.fromXiNode(XiParserTest.parse("<r:HttpRepoInstanceConfiguration xmlns:r='http://www.tibco.com/xmlns/repoinstance'>"
                + "<r:password>#!!" + ObfuscationEngine.encrypt("pw".toCharArray()).substring(2) + "</r:password></r:HttpRepoInstanceConfiguration>").getFirstChild());
        assertEquals("pw", new String(http.getPassword()));
    }

    @Test
    public void repoConfigUrlReadsWritesAndCompares() throws Exception {
        RepoConfigUrl dd = new RepoConfigUrl("http://h/x");
        dd.setInstanceID("7");
        RepoConfigUrl copy = new RepoConfigUrl();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        assertEquals("http://h/x", copy.getRepoConfigUrl());
        assertTrue(copy.isConfigured());
        // diff covers the instance ID as well as the URL. An empty descriptor differs from a
        // configured one but not from another empty one.
        assertFalse(dd.diff(copy, false));
        copy.setInstanceID("8");
        assertTrue(dd.diff(copy, false));
        assertTrue(new RepoConfigUrl().diff(dd, false));
        assertFalse(new RepoConfigUrl().diff(new RepoConfigUrl(), false));
    }
}
