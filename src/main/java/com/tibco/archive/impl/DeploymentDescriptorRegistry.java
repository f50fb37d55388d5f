/*
 * Makes a plugin's deployment descriptor factories available through the component registrar. The
 * registrar's component source is checked first for each name, and a PluginException from that
 * lookup is taken to mean "not yet registered", so existing registrations are always kept. In
 * order, it registers the plugin class loader component, then the two passing factories, then
 * reads the plugin's TIBCO.xml resource. If the resource is present, it registers a factory for
 * the declaration type itself and one DefaultFactory for each matching declaration element.
 * Parsing refuses DOCTYPE declarations and external entities.
 */
package com.tibco.archive.impl;

import com.tibco.archive.helpers.DeploymentDescriptorFactory;
import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This plugin object registers a factory which instantiates all
 * deployment descriptors.
 */
public class DeploymentDescriptorRegistry implements Plugin
{
  // This is the singleton component source name.
  public static String SINGLETON_NAME = DeploymentDescriptorRegistry.class.getName();

  /**
   * Component name under which ClassLoaderFactory is registered; asking for it yields the plugin's
   * own class loader.
   */
  public static String CLASS_LOADER_COMPONENT_NAME = "TIBCOInternalClassLoaderComponent";

  @Override
  public void registerComponents(ComponentRegistrar cr) throws PluginException {
    XiParser parser = XiParserFactory.newInstance();
    
    try {
      ComponentSource componentSource = cr.getComponentSource();
      // The looked-up component is discarded; this call only probes whether the name is taken.
      componentSource.getComponent(CLASS_LOADER_COMPONENT_NAME);
    } catch (PluginException pe) {
      cr.registerComponent(CLASS_LOADER_COMPONENT_NAME, new ClassLoaderFactory(cr.getPluginClassLoader()));
    }

    // The passing factories hand a parsed descriptor element, and its archive, to the
    // DefaultFactory that builds the descriptor; they too are registered only if absent.
    try {
      // Only the node factory is probed; the archive factory is assumed present with it, since the
      // two are registered together below.
      cr.getComponentSource().getComponentFactory(XiNodePassingFactory.XINODE_PASSING_FACTORY);
    } catch (PluginException pe) {
      new XiNodePassingFactory().registerComponents(cr);
      new ServiceArchivePassingFactory().registerComponents(cr);
    }
    
    XiNode document = null;
    
    try {
      InputStream content = cr.getPluginClassLoader().getResourceAsStream("TIBCO.xml");
      
      // A plugin without TIBCO.xml stops here, after registering the class loader component and
      // the passing factories, but no descriptor factories.
      if (content == null) {
        return;
      }
      
      // These features must be set before parse: a document carrying a DOCTYPE then fails with a
      // SAXException, and external entities are not fetched.
      parser.setParserFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      parser.setParserFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setParserFeature("http://xml.org/sax/features/external-parameter-entities", false);
      try {
        document = parser.parse(new InputSource(content));
      } finally {
        content.close();
      }
    } catch (SAXException e) {
      // A SAX failure whose message mentions a doctype is reported as malicious content, without
      // the cause; any other parse or read failure is wrapped with its cause.
      if (e.getMessage().contains("doctype")){
        throw new PluginException("Error occured while uploading ear. Ear file contains malicious contents.",null);
      } else {            
        throw new PluginException(PluginException.APPLICATION_REGISTRATION_ERROR,"Failed to read application archive deployment descriptors",e);        
      }
    } catch (IOException e) {
      throw new PluginException(PluginException.APPLICATION_REGISTRATION_ERROR,"Failed to read application archive deployment descriptors",e);
    }
    
    try {
      // Registers a factory that builds the declaration objects themselves, keyed by the expanded
      // name of the declaration type.
      cr.getComponentSource().getComponentFactory(DeploymentDescriptorFactory.DEPLOYMENT_DESCRIPTOR_TYPE.getExpandedForm());
    } catch (PluginException pe) {
      DefaultFactory dcXMLDescriptorFactory = new DefaultFactory();
      dcXMLDescriptorFactory.setXMLSerializableClass(DeploymentDescriptorFactory.class);
      cr.registerComponent(DeploymentDescriptorFactory.DEPLOYMENT_DESCRIPTOR_TYPE.getExpandedForm(), dcXMLDescriptorFactory);
    }
    
    // Walks the children of the root element. Only elements named exactly as the declaration type
    // are used; everything else is skipped.
    for (Iterator iter = document.getFirstChild().getChildren(); iter.hasNext();) {
      XiNode factoryDeclarationNode = (XiNode)iter.next();
      
      // Unnamed child nodes are skipped before the name comparison.
      if (factoryDeclarationNode.getName() == null) {
        continue;
      }
      
      if (!factoryDeclarationNode.getName().equals(DeploymentDescriptorFactory.DEPLOYMENT_DESCRIPTOR_TYPE)) {
        continue;
      }
      
      DeploymentDescriptorFactory declaration = new DeploymentDescriptorFactory();
      
      try {
        declaration.fromXiNode(factoryDeclarationNode);
      } catch (XmlAtomicValueCastException e) {
        throw new PluginException(PluginException.APPLICATION_REGISTRATION_ERROR,"Could not load DeploymentDescriptorFactory",e);
      }
      
      // The declared name becomes the component key, and the class name is resolved by the plugin
      // class loader.
      String name = declaration.getName();
      String className = declaration.getDeploymentDescriptorFactoryClassName();
      
      // An existing factory under this name wins, so if one TIBCO.xml repeats a name, only the
      // first declaration is registered.
      try {
        cr.getComponentSource().getComponentFactory(name);
      } catch (PluginException pe) {
        ClassLoader cl = cr.getPluginClassLoader();

        try {
          // DefaultFactory is loaded through the plugin class loader by name rather than
          // referenced directly.
          Class clazz = cl.loadClass(DefaultFactory.class.getName());
        
          DefaultFactory factory = (DefaultFactory)clazz.newInstance();

          clazz = cl.loadClass(className);
          factory.setXMLSerializableClass(clazz);
          cr.registerComponent(name, factory);
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }      
    }
  }

  public String getDisplayName(Locale locale)
  {
    return getClass().getName();
  }

  public String getInternalName()
  {
    return getClass().getName();
  }

  public long getVersionNumber()
  {
    // 1 shifted left by 48 bits, i.e. 281474976710656; both passing factories return the same
    // value.
    return 1L << 48;
  }
  
  /**
   * Returns the same class loader on every call and ignores the requesting source.
   */
  class ClassLoaderFactory implements ComponentFactory {
    ClassLoader mProvider;
    
    ClassLoaderFactory(ClassLoader provider) {
      mProvider = provider;
    }
    
    public Object getInstance(ComponentSource source) throws PluginException {
      return mProvider;
    }
  }

}
