/*
 * Composite resolver that asks its member resolvers in the order they were added and answers with
 * the first hit. A null stream or byte array, or false, from one member passes the question on to
 * the next. With no members or no hit, the result is null or false.
 */
package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ClassPathResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ClassPathResolverCollection implements ClassPathResolver {
    public ClassPathResolverCollection() {}
    
    public void addResolver(ClassPathResolver resolver) {
        m_resolvers.add(resolver);
    }
    
    public InputStream resolvePathAsStream(String pathStr, boolean exact) {
        InputStream rv = null;
        
        Iterator iter = m_resolvers.iterator();
        while(rv==null && iter.hasNext()) {
            // Earlier-added resolvers shadow later ones for the same path, so the adding order
            // decides which copy of a resource wins.
            rv = ((ClassPathResolver) iter.next()).resolvePathAsStream(pathStr,exact);
            if (rv != null)
                break;
        }
        
        return rv;
    }
    public byte [] resolvePathAsBytes(String pathStr, boolean exact) {
        byte [] rv = null;
        
        Iterator iter = m_resolvers.iterator();
        while(rv == null && iter.hasNext()) {
            rv = ((ClassPathResolver) iter.next()).resolvePathAsBytes(pathStr,exact);
            if (rv != null)
                break;
        }
        
        return rv;
    }
    
    public boolean doesPathExist(String pathStr) {
        boolean rv = false;
        
        Iterator iter = m_resolvers.iterator();
        while(rv==false && iter.hasNext()) {
            rv = ((ClassPathResolver) iter.next()).doesPathExist(pathStr);
            if (rv == true)
                break;
        }
        
        return rv;
    }
    
    Collection m_resolvers = new ArrayList();
    
}
