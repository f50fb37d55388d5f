package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.PluginException;

class ComponentFactoryProxy implements ComponentFactory {
    public ComponentFactoryProxy(String componentName, DynamicLoader l) {
        factoryName = componentName;
        loader = l;
    }

    public Object getInstance(ComponentSource source) throws PluginException {
        // if the loader has reloaded, then we need to get the factory
        // from the new class loader
        loader.reload();
        // The source argument is ignored; the factory is looked up by name each call and given the
        // loader's own component source.
        return loader.getComponentFactory(factoryName).getInstance(loader.getComponentSource());
    }

    private DynamicLoader loader;
    private String factoryName;
}
