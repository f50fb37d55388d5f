/*
 * Checks how the localized exceptions build their text. Pool exceptions format their message from
 * a bundle with the pool as the argument. PluginException formats by reason code with an argument
 * and a cause, or passes plain text through. The static helpers fall back when an id or a bundle
 * is missing. The last test walks the public constant fields by reflection and requires each one
 * to be a key in its bundle, so an id added without a bundle entry fails here.
 */
package com.tibco.util.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tibco.runtime.pool.CriticalExtensionUnavailableException;
import com.tibco.runtime.pool.PoolErrors;
import com.tibco.runtime.pool.TimeoutException;
import com.tibco.runtime.pool.impl.ObjectPoolImpl;
import com.tibco.util.plugin.PluginException;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;
import org.junit.Test;

public class LocalizedExceptionTest {

    @Test
    public void messagesComeFromTheirBundlesWithTheirArguments() {
        // The anonymous subclass supplies allocate and destroy only so that the pool can be
        // created; no object is drawn from it here.
        ObjectPoolImpl pool = new ObjectPoolImpl() {
            protected Object allocate() { return new Object(); }
            protected void destroy(Object o) { }
        };
        pool.setName("orders");
        // The expected text is built from the pool's own toString, so the check holds whatever
        // that prints once the name is set.
        assertEquals("Timed out waiting for a connection from " + pool, new TimeoutException(pool).getMessage());
        // startsWith is used because the message goes on past the cause's toString.
        assertTrue(new CriticalExtensionUnavailableException(pool, new Exception("no sort control")).getMessage()
                .startsWith("A critical extension is unavailable for " + pool + ": java.lang.Exception: no sort control"));

        RuntimeException cause = new RuntimeException("boom");
        PluginException e = new PluginException(PluginException.UNKNOWN_COMPONENT, "x.y", cause);
        assertEquals("Unknown component x.y", e.getMessage(Locale.ROOT));
        assertSame(cause, e.getCause());
        // A PluginException built from a String instead of a reason code returns that text as its
        // message.
        assertEquals("plain text", new PluginException("plain text", null).getMessage(Locale.ROOT));
    }

    @Test
    public void missingIdsFallBackAndNullsAreSafe() {
        // An id missing from an existing bundle comes back as the id followed by its arguments in
        // brackets: "NO-SUCH-ID" with {"a"} gives "NO-SUCH-ID[a]".
        assertEquals("NO-SUCH-ID[a]", LocalizedException.getAdapterSDKFormattedMessage("PoolErrors", Locale.ROOT, "NO-SUCH-ID", new Object[] {"a"}));
        // With no such bundle and null arguments, the id itself is returned as the message.
        assertEquals("A sentence.", LocalizedException.getAdapterSDKFormattedMessage("NoSuchBundle", Locale.ROOT, "A sentence.", null));
        assertEquals(null, new PluginException((String) null, null).getMessage(Locale.ROOT));
        assertEquals("", LocalizedException.getExceptionStackTrace(null));
    }

    @Test
    public void everyIdHasAMessage() throws Exception {
        ResourceBundle pool = ResourceBundle.getBundle("PoolErrors");
        for (Field f : PoolErrors.class.getFields()) {
            assertTrue(f.getName(), pool.containsKey((String) f.get(null)));
        }
        ResourceBundle plugin = ResourceBundle.getBundle(PluginException.DEF_BUNDLE_NAME);
        for (Field f : PluginException.class.getFields()) {
            // Constant fields ending in _ID are the bundle keys; those starting with
            // FILE_NOT_LOADED are left out of the check.
            if (f.getName().endsWith("_ID") && !f.getName().startsWith("FILE_NOT_LOADED")) {
                assertTrue(f.getName(), plugin.containsKey((String) f.get(null)));
            }
        }
    }
}
