/*
 * Drives the authentication descriptor through its five configuration kinds. They are read from
 * XML in document order, the selection is resolved by configuration name, and the descriptor is
 * written, re-read and compared with diff. setHttpServletConfiguration is checked as a preset: it
 * fills in five distinctly named configurations, generates a cookie signature password on each
 * call and selects a configuration whose plug-in loads on demand. A plug-in is created from a
 * class name and then kept on its configuration, but a failed init leaves nothing behind, so the
 * next call tries again. Only service archives accept the descriptor.
 */
package com.tibco.dd.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.archive.TestArchive;
import com.tibco.archive.helpers.NameValuePairTest;
import com.tibco.pof.authorization.AuthenticationPlugInStandIn;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserTest;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class RequiresAuthenticationTest {

    /**
     * Namespace of the configuration elements; also used to look up the written signaturePassword
     * child.
     */
    static final String NS = "http://www.tibco.com/xmlns/authentication";

    /**
     * Holds one configuration of each kind in a fixed order that the index-based casts rely on: 0
     * session, 1 cookie, 2 web server, 3 URL, 4 custom. The authentication URL is percent-encoded
     * here and is expected back decoded, and the name element uses a different namespace from the
     * rest.
     */
    static final String XML = "<a:RequiresAuthentication xmlns:a='" + NS + "'>"
            + "<name xmlns='http://www.tibco.com/xmlns/dd'>Web login</name>"
            + "<a:HttpSessionAuthenticationConfiguration><a:configName>Session</a:configName><a:idleTimeout>30</a:idleTimeout>"
            + "<a:requiresPasswordInCleartext>false</a:requiresPasswordInCleartext></a:HttpSessionAuthenticationConfiguration>"
            + "<a:CookieAuthenticationConfiguration><a:configName>Cookie</a:configName><a:idleTimeout>0</a:idleTimeout>"
            + "<a:cookieDomain>example.org</a:cookieDomain><a:cookieKeepExpire>60</a:cookieKeepExpire></a:CookieAuthenticationConfiguration>"
            + "<a:WebServerAuthenticationConfiguration><a:configName>Web</a:configName><a:idleTimeout>0</a:idleTimeout>"
            + "<a:requireNewSessionForVerify>false</a:requireNewSessionForVerify><a:protectWebServer>true</a:protectWebServer></a:WebServerAuthenticationConfiguration>"
            + "<a:URLAuthenticationConfiguration><a:configName>Form</a:configName><a:idleTimeout>0</a:idleTimeout>"
            + "<a:authenticationURL>http%3A%2F%2Fh%2Flogin%3Fa%3Db</a:authenticationURL></a:URLAuthenticationConfiguration>"
            + "<a:CustomAuthenticationConfiguration><a:configName>Own</a:configName><a:idleTimeout>0</a:idleTimeout>"
            + "<a:className>x.Own</a:className></a:CustomAuthenticationConfiguration>"
            + "<a:selectedAuthenticationConfigurationName>Form</a:selectedAuthenticationConfigurationName>"
            + "<a:requestContextImplementationClassName>x.Context</a:requestContextImplementationClassName>"
            + "</a:RequiresAuthentication>";

    @Test
    public void readsAndWritesItsFiveConfigurationKindsAndSelection() throws Exception {
        RequiresAuthentication dd = new RequiresAuthentication();
        dd.fromXiNode(XiParserTest.parse(XML).getFirstChild());
        assertEquals("Web login", dd.getName());
        List configs = dd.getAvailableConfigurations();
        assertEquals(5, configs.size());
        assertEquals(30, ((AuthenticationConfiguration) configs.get(0)).getIdleTimeout());
        assertEquals("example.org", ((CookieAuthenticationConfiguration) configs.get(1)).getCookieDomain());
        assertTrue(((WebServerAuthenticationConfiguration) configs.get(2)).getProtectWebServer());
        // The selection names Form, so it resolves to the URL configuration at index 3, found by
        // name rather than by position.
        URLAuthenticationConfiguration form = (URLAuthenticationConfiguration) dd.getSelectedAuthenticationConfiguration();
        assertEquals("http://h/login?a=b", form.getAuthenticationURL());
        assertEquals("x.Own", ((CustomAuthenticationConfiguration) configs.get(4)).getCustomAuthenticationPlugInClassName());

        RequiresAuthentication copy = new RequiresAuthentication();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        assertEquals("Form", copy.getSelectedAuthenticationConfiguration().getName());
        assertEquals("x.Context", copy.getRequestContextImplementationClassName());
        // diff returns false for equal content and true once the copy selects a different
        // configuration, here the session one at index 0.
        assertFalse(dd.diff(copy, false));
        copy.setSelectedAuthenticationConfiguration((AuthenticationConfiguration) copy.getAvailableConfigurations().get(0));
        assertTrue(dd.diff(copy, false));
    }

    @Test
    public void httpServletPresetHoldsFiveDistinctConfigurationsAndAnEncodedCookiePassword() throws Exception {
        RequiresAuthentication dd = new RequiresAuthentication();
        dd.setHttpServletConfiguration();
        Set<String> names = new HashSet<>();
        // Collecting the names into a set and comparing its size with the list size proves no two
        // preset configurations share a name.
        for (Iterator i = dd.getAvailableConfigurations().iterator(); i.hasNext();) names.add(((AuthenticationConfiguration) i.next()).getName());
        assertEquals(5, names.size());
        assertEquals(5, dd.getAvailableConfigurations().size());
        assertTrue(dd.isConfigured());

        // Index 1 holds the cookie configuration in the preset, as it does in the parsed XML.
        XiNode cookieNode = ((CookieAuthenticationConfiguration) dd.getAvailableConfigurations().get(1)).toXiNode(new XiFactory());
        String stored = NameValuePairTest.child(cookieNode, NS, "signaturePassword");
        // The password is written with a #! prefix rather than as the 32 characters it reads back
        // as.
        assertTrue(stored.startsWith("#!"));
        CookieAuthenticationConfiguration cookie = new CookieAuthenticationConfiguration();
        cookie.fromXiNode(cookieNode);
        String password = new String(cookie.getSignaturePassword());
        assertEquals(32, password.length());
        RequiresAuthentication other = new RequiresAuthentication();
        other.setHttpServletConfiguration();
        // A second preset gets a different password, so the preset generates it on each call.
        assertFalse(password.equals(new String(((CookieAuthenticationConfiguration) other.getAvailableConfigurations().get(1)).getSignaturePassword())));
    }

    @Test
    public void selectedConfigurationLoadsItsPlugIn() throws Exception {
        RequiresAuthentication dd = new RequiresAuthentication();
        dd.setHttpServletConfiguration();
        AuthenticationConfiguration selected = dd.getSelectedAuthenticationConfiguration();
        Object plugIn = selected.getAuthenticationPlugIn();
        // The preset selects the HTTP session configuration, whose plug-in class is loaded by
        // name.
        assertEquals("com.tibco.pof.authorization.http.HttpSessionAuthenticationPlugIn", plugIn.getClass().getName());
        // The plug-in is handed the configuration that created it, and the second call returns the
        // same instance, so it is created once and then kept.
        assertSame(selected, ((AuthenticationPlugInStandIn) plugIn).getConfiguration());
        assertSame(plugIn, selected.getAuthenticationPlugIn());

        // Overriding only the class name makes this URL configuration load FailingOncePlugIn
        // instead of its usual plug-in.
        AuthenticationConfiguration failingOnce = new URLAuthenticationConfiguration() {
            protected String getAuthenticationPlugInClassName() { return FailingOncePlugIn.class.getName(); }
        };
        try {
            failingOnce.getAuthenticationPlugIn();
            // The exception thrown in init reaches the caller wrapped in
            // InvocationTargetException, as from a reflective call.
            fail();
        } catch (InvocationTargetException expected) {
        }
        // The failed attempt left nothing cached, so this call builds and initialises a new
        // plug-in, and this time init succeeds.
        assertSame(failingOnce, ((AuthenticationPlugInStandIn) failingOnce.getAuthenticationPlugIn()).getConfiguration());
    }

    /** A plug-in whose first init fails, as one whose service is not up yet. */
    public static class FailingOncePlugIn extends AuthenticationPlugInStandIn {
        /**
         * Static, so it is shared by every instance and stays set for the rest of the run: only
         * the very first init throws.
         */
        static boolean failed;
        public void init(AuthenticationConfiguration configuration) {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("not ready");
            }
            super.init(configuration);
        }
    }

    @Test
    public void applicationArchivesAreRefused() {
        // A service archive takes the descriptor, while an application archive throws
        // IllegalArgumentException.
        new TestArchive("svc").add(new RequiresAuthentication("ok"));
        try {
            new TestArchive.Application().add(new RequiresAuthentication("no"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
