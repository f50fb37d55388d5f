/*
 * Builds components by reflection from a given class, through either a public constructor taking
 * the ComponentSource or the no-argument constructor. In singleton mode the first successful
 * instance is cached under the factory's own lock and handed to every later caller. Otherwise each
 * call builds a new object.
 */
package com.tibco.util.plugin;

import java.lang.reflect.InvocationTargetException;

public class DefaultClassComponentFactory implements ComponentFactory {
    public DefaultClassComponentFactory(Class clazz, boolean takesSource, boolean isSingleton) {
        this.clazz = clazz;
        this.takesSource = takesSource;
        this.singleton = isSingleton;
    }

    public Object getInstance(ComponentSource source) throws PluginException {
        Object instance = null;
        if (singleton) {
            synchronized (this) {
                if (this.instance == null) {
                    // The lock is reentrant, so if the class's constructor asks this same factory
                    // for its instance on the same thread, this flag stops the loop instead of
                    // recursing.
                    if (creating)
                        throw new PluginException(PluginException.SINGLETON_CIRCULARITY, clazz.getName());
                    creating = true;
                    try {
                        this.instance = create(source);
                    } finally {
                        creating = false;
                    }
                }
                instance = this.instance;
            }
        } else {
            instance = create(source);
        }
        return instance;
    }

    private Object create(ComponentSource source) throws PluginException {
        try {
            if (takesSource)
                return clazz.getConstructor(SOURCE_ARG_TYPES).newInstance(source);
            else
                return clazz.newInstance();
        } catch (InstantiationException ex) {
            throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, clazz.getName());
        } catch (IllegalAccessException ex) {
            throw new PluginException(PluginException.ILLEGAL_ACCCESS, clazz.getName());
        } catch (NoSuchMethodException ex) {
            // A missing source-taking constructor maps to INSTANTIATION_EXCEPTION.
            throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, clazz.getName());
        } catch (InvocationTargetException ex) {
            throw new PluginException(PluginException.ILLEGAL_ACCCESS, clazz.getName());
        }
    }

    private static Class[] SOURCE_ARG_TYPES = new Class[] { ComponentSource.class };
    private Class clazz;
    private boolean takesSource;
    private boolean singleton;
    private Object instance = null;
    private boolean creating = false;
}
