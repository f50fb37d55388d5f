package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ImageIconCache;
import com.tibco.util.plugin.PluginClassPathContext;
import com.tibco.util.plugin.PluginException;
import com.tibco.util.plugin.PluginSourceFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A plugin source format that uses XML stored in a ZIP archive to specify component definitions.
 * The XML file must be named <code>PLUGIN-INF/components.xml</code> and any JAR files
 * required by the plugin are put into the folder <code>PLUGIN-INF/lib</code>.
 */
public class CompoundXmlPluginSourceFormat implements PluginSourceFormat
{
	/**
	 * Every element in components.xml must be in this namespace; startElement rejects anything
	 * else, including the root element.
	 */
	public static final String PLUGIN_DEFINITION_NS="http://www.tibco.com/namespaces/2003/PluginDefinition";
	
	private File canonicalFile;			/* The file used to get the last modified times */
	private String uniquePath;			/* The unique (including JAR files) name */
	/**
	 * Opened in the constructor and kept open for the object's lifetime; loadSource and
	 * getLoadContextStream both read entries from it.
	 */
	private ZipFile zipFile;
	
	/**
	 * Wraps each file found by SimplePluginSourceFormat.getPluginFiles in its own source; a file
	 * that can't be opened as a ZIP makes this throw IllegalArgumentException from the
	 * constructor.
	 */
	public static java.util.Collection getPluginSources(File rootDir, String rootPrefix)
	{
		java.util.Collection rawFiles = com.tibco.util.plugin.helpers.SimplePluginSourceFormat.getPluginFiles(rootDir, rootPrefix);
		java.util.Collection result = new java.util.ArrayList(rawFiles.size());
		for(java.util.Iterator i=rawFiles.iterator(); i.hasNext();)
		{
			result.add(new com.tibco.util.plugin.helpers.CompoundXmlPluginSourceFormat((File)i.next()));
		}
		
		return result;
	}
	
	/**
	 * Object constructor.  Builds the object and opens the given ZIP file
	 * from which the plug-in is loaded.
	 */
	public CompoundXmlPluginSourceFormat(File zipFile)
	{
		try
		{
			// Canonicalising first means two File objects that name the same archive by different
			// paths give the same unique path.
			this.canonicalFile = zipFile.getCanonicalFile();
			this.uniquePath = this.canonicalFile.toURL().toString();
			this.zipFile = new ZipFile(this.canonicalFile);
		}
		catch(IOException e)
		{
			// Any IOException here, including failure to open the archive, surfaces as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException("Unable to convert passed file into a URL: " + zipFile.getPath());
		}
	}
	
	/* ------------------------------------------------------------------------
	 * Implementation of the PluginSourceFormat interface
	 * ------------------------------------------------------------------------ */
	public long lastModified()
	{
		return this.canonicalFile.lastModified();
	}
	
	/**
	 * Gets the unique path used for this plug-in.
	 */
	public String getUniquePath()
	{
		return this.uniquePath;
	}
	
	/**
	 * Returns an InputStream that represents an entry within the plug-in ZIP file.
	 * @param resourcePath The path of the entry within the plug-in to open.
	 * @return An InputStream obtained from the plug-in, or null if the entry does not
	 * exist or can't be opened.
	 */
	public InputStream getLoadContextStream(String resourcePath)
	{
		InputStream result = null;
		// Paths are ZIP entry names relative to the archive root with forward slashes, such as
		// PLUGIN-INF/components.xml.
		ZipEntry entry = this.zipFile.getEntry(resourcePath);

		if (entry != null) 
		{
			try 
			{
				result = this.zipFile.getInputStream(entry);
			}
			catch (IOException e) 
			{
				// A read failure is reported the same way as a missing entry, by returning null.
				result= null;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Loads the plug-in contents in this source.  Errors are thrown in the case of a failure
	 * to load. 
	 * @param routeForDynamicLoadingContext callback that receives the shared jar names
	 * and the JAR files found in the plug-in's lib folder.
	 */
	public com.tibco.util.plugin.Plugin loadSource(PluginClassPathContext routeForDynamicLoadingContext) 
			throws PluginException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException 
	{
		// Load the source XML into structures defined in this object
		ZipEntry componentsXmlEntry = this.zipFile.getEntry("PLUGIN-INF/components.xml");
		if(componentsXmlEntry == null)
		{
			throw new FileNotFoundException("Expecting to find PLUGIN-INF/components.xml in " 
					+ this.uniquePath);
		}
		InputStream componentsXmlStream = this.zipFile.getInputStream(componentsXmlEntry);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler tests the uri and localName arguments; without namespace awareness the uri
		// is empty and every element fails the namespace test.
		spf.setNamespaceAware(true);

		SAXParser saxParser;
		try 
		{
			saxParser = spf.newSAXParser();
			XMLReader xr = saxParser.getXMLReader();
			// Keep external entities out of the definition file where the parser allows it
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e)
			{
				// Parser does not support these features; parse with its defaults
			}
			InputSource source = new InputSource(componentsXmlStream);
			ContentHandler handler = new DefinitionsContentHandler();
			xr.setContentHandler(handler);
			// Parsed entries are appended to componentInfos and groupMemberInfos, which are never
			// cleared, so each call adds to what earlier calls collected.
			xr.parse(source);
		}
		catch (ParserConfigurationException e) 
		{
			// A parser configuration failure is printed only; loading continues with whatever has
			// been collected.
			e.printStackTrace();
		}
		catch (SAXException e) 
		{
			e.printStackTrace();
			// Malformed XML, an element outside the plugin namespace and an image inside a
			// component all end up here.
			throw new PluginException(PluginException.APPLICATION_REGISTRATION_ERROR);
		}
		finally
		{
			componentsXmlStream.close();
		}
		
		// Inform the loading agent of the shared jar names
		routeForDynamicLoadingContext.addSharedJarNames(this.sharedJarNames);
		
		// Look for JAR files in the ZIP to append to the classpath
		for(Enumeration e = this.zipFile.entries(); e.hasMoreElements();)
		{
			ZipEntry currEntry = (ZipEntry)e.nextElement();
			String currName = currEntry.getName();
			if (currName.startsWith("PLUGIN-INF/lib"))
			{
				// The last slash must sit before index 18: PLUGIN-INF/lib/a.jar has it at 14 and
				// PLUGIN-INF/lib/ab/a.jar at 17, both loaded, while PLUGIN-INF/lib/abc/a.jar has
				// it at 18 and is skipped.
				if (currName.endsWith(".jar") && (currName.lastIndexOf('/') < 18)) 
				{
					// Only jar files close to the top of the lib folder are loaded
					if(!currEntry.isDirectory())
					{
						InputStream jarStream = this.zipFile.getInputStream(currEntry);
						// The stream is closed right after this call, so the context must read
						// what it needs before returning.
						routeForDynamicLoadingContext.addJarInputStreamToClassPath(jarStream);
						jarStream.close();
					}
				}
			}
		}
		
		// The plugin object reads the fields this parse filled in, so it only reflects a completed
		// loadSource.
		return new CompoundXmlPlugin();
	}
	
	/**
	 * Internal plug-in object which delegates to the outer object 
	 * information for its unique name, revision number etc.
	 */
	private class CompoundXmlPlugin implements com.tibco.util.plugin.Plugin
	{
		/**
		 * Registers the component factories, group members and startup components.
		 */
		public void registerComponents(com.tibco.util.plugin.ComponentRegistrar registrar)
				throws com.tibco.util.plugin.PluginException
		{
			ClassLoader pluginLoader = registrar.getPluginClassLoader();
			
			// Names of startup components, registered once all components are loaded
			java.util.ArrayList startupNames = new java.util.ArrayList();
			
			// Register the component loads
			for(Iterator i=componentInfos.iterator(); i.hasNext();)
			{
				ComponentLoadInfo currLoad = (ComponentLoadInfo)i.next();
				if(currLoad.m_isStartup)
				{
					startupNames.add(currLoad.m_name);
				}
				
				// Load the component using reflection
				try 
				{
					Class factoryClass = pluginLoader.loadClass(currLoad.m_factoryClass);
					ComponentFactory factoryInstance;
					// Without string arguments the factory needs an accessible no-argument
					// constructor.
					if(currLoad.m_arguments.size()==0)
					{
						factoryInstance = (ComponentFactory)factoryClass.newInstance();
					}
					else
					{
						Class[] constructorArgClasses = new Class[currLoad.m_arguments.size()];
						Object[] constructorArgs = new Object[currLoad.m_arguments.size()];
						int constructorArgIndex = 0;
						for(Iterator argIter = currLoad.m_arguments.iterator(); argIter.hasNext();)
						{
							Object currArg = argIter.next();
							// Every argument is a String from a string element, so the factory
							// needs a declared constructor taking exactly that many String
							// parameters; two strings need (String, String).
							constructorArgClasses[constructorArgIndex] = currArg.getClass();
							constructorArgs[constructorArgIndex++] = currArg;
						}
						
						// A declared constructor that is not accessible from here is still found,
						// then fails with IllegalAccessException.
						Constructor constructor = factoryClass.getDeclaredConstructor(constructorArgClasses);
						factoryInstance = (ComponentFactory) constructor.newInstance(constructorArgs);
					}

					registrar.registerComponent(currLoad.m_name, factoryInstance);
				} 
				catch (ClassNotFoundException e) 
				{
					throw new PluginException(PluginException.CLASS_NOT_FOUND, currLoad.m_factoryClass);
				}
				catch (InstantiationException e) 
				{
					throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, currLoad.m_factoryClass);
				}
				catch (IllegalAccessException e) 
				{
					throw new PluginException(PluginException.ILLEGAL_ACCCESS, currLoad.m_factoryClass);
				}
				catch(ClassCastException e)
				{
					// Raised when the loaded class does not implement ComponentFactory.
					throw new PluginException(PluginException.CLASS_NOT_COMPONENT_FACTORY_INTERFACE, currLoad.m_factoryClass);
				} 
				catch (NoSuchMethodException e) 
				{
					// A missing matching constructor and an exception thrown inside the
					// constructor are reported with the same code as a failed instantiation.
					throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, currLoad.m_factoryClass);
				} 
				catch (InvocationTargetException e) 
				{
					throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, currLoad.m_factoryClass);
				}
			}

			// Register the group members
			for(Iterator i=groupMemberInfos.iterator(); i.hasNext();)
			{
				GroupMemberInfo currMember = (GroupMemberInfo)i.next();
				// Group members are registered only after every component of this plugin has been
				// registered.
				registrar.registerGroupMember(currMember.m_groupName, 
					currMember.m_componentName, currMember.m_attributes);
			}
			
			// Once completed, register the startup components.
			for(Iterator i=startupNames.iterator(); i.hasNext();)
			{
				registrar.registerStartupComponent((String)i.next());
			}
		}

		/**
		 * Returns the number which allows the system to determine which of multiple versions should be
		 * used if mutiple versions of the same plugin exist. 
		 */
		public long getVersionNumber()
		{
			return versionNumber;
		}
		
		/**
		 * Returns the internal (non-localised) plug-in name.
		 */
		public String getInternalName()
		{
			return internalName;
		}
		
		/**
		 * Gets the plug-in display name.  The given locale is not used.
		 */
		public String getDisplayName(Locale forLocale)
		{
			return displayName;
		}
	}
	
	/**
	 * The factory definition information to load
	 */
	private static class ComponentLoadInfo
	{
		String m_name;
		String m_factoryClass;
		boolean m_isStartup;
		/**
		 * Constructor arguments in document order; only Strings are ever added.
		 */
		Collection m_arguments = new ArrayList();
	}
	
	/**
	 * Define a group member that needs to be set.
	 */
	private static class GroupMemberInfo
	{
		String m_groupName;
		String m_componentName;
		/**
		 * Values are Strings from string elements or ImageIconCache objects from image elements,
		 * keyed by each element's name attribute.
		 */
		Map m_attributes = new HashMap();
	}
	
	/**
	 * The SAX handler used to load the definitions file
	 */
	private class DefinitionsContentHandler extends DefaultHandler 
	{
		/**
		 * The currently loading component
		 */
		private ComponentLoadInfo m_currentComponent = null;
		
		/**
		 * The currently loading group member line
		 */
		private GroupMemberInfo m_currentGroupMember = null;
		
		/**
		 * Somewhere to accumulate text
		 */
		private StringBuffer m_text = new StringBuffer();

		/**
		 * The name of the current attribute being loaded
		 */
		private String m_currentStringName = null;
	 

		/**
		 * Called by SAX with embedded characters
		 */
		public void characters(char[] ch, int start, int length) 
				throws SAXException 
		{
			// SAX may split one text node across several calls, so text is appended rather than
			// replaced.
			m_text.append(ch, start, length);
		}

		/**
		 * SAX callback for new elements
		 */
		public void startElement(String uri, String localName, String name, Attributes atts) 
				throws SAXException 
		{
			// Throwing here ends the whole parse, so endElement never sees an element from another
			// namespace.
			if(!PLUGIN_DEFINITION_NS.equals(uri))
			{
				throw new SAXException("Unexpected namespace.");
			}
			
			if("definitions".equals(localName))
			{
				startDefinition(atts);
			}
			else if("component".equals(localName))
			{
				startComponentLoad(atts);
			}
			else if("groupMember".equals(localName))
			{
				startGroupMemberLoad(atts);
			}
			else if("string".equals(localName) || "image".equals(localName))
			{
				this.m_currentStringName = atts.getValue("", "name");
				// The buffer is cleared only here, so a string or image value holds just the text
				// after its start tag, whitespace included.
				this.m_text.delete(0, this.m_text.length());
			}
		}
		
		/**
		 * SAX callback for while we are leaving an element
		 */
		public void endElement(String uri, String localName, String name)
				throws SAXException 
		{
			if("component".equals(localName))
			{
				componentInfos.add(this.m_currentComponent);
				this.m_currentComponent = null;
			}
			else if("groupMember".equals(localName))
			{
				groupMemberInfos.add(this.m_currentGroupMember);
				this.m_currentGroupMember = null;
			}
			else if("string".equals(localName))
			{
				String value = this.m_text.toString();
				if(this.m_currentComponent != null)
				{
					// Inside a component the name attribute is ignored and the value becomes the
					// next positional constructor argument; a string outside both component and
					// groupMember is dropped.
					this.m_currentComponent.m_arguments.add(value);
				}
				else if(this.m_currentGroupMember != null)
				{
					this.m_currentGroupMember.m_attributes
							.put(this.m_currentStringName, value);
				}
			}
			else if("image".equals(localName))
			{
				String path = this.m_text.toString();
				if(this.m_currentComponent != null)
				{
					throw new SAXException("Images not support as parameters for components, " +
						"only group members");
				}
				else if(this.m_currentGroupMember != null)
				{
					// The image path is an entry name inside this plugin's ZIP; a missing entry
					// leaves the attribute out.
					InputStream stream = getLoadContextStream(path);
					if( stream != null )
					{
						ImageIconCache icon = null;
						try
						{
							icon = new ImageIconCache(stream);
							this.m_currentGroupMember.m_attributes
								.put(this.m_currentStringName, icon);
						}
						catch (IOException ex)
						{
							// An image that can't be loaded is skipped.
						}
					}
				}
			}
		}
		
		/**
		 * Start a component load instance
		 */
		private void startComponentLoad(Attributes atts)
		{
			this.m_currentComponent = new ComponentLoadInfo();
			
			// Missing attributes leave these fields null.
			this.m_currentComponent.m_name = atts.getValue("", "name");
			this.m_currentComponent.m_factoryClass = atts.getValue("", "factoryClass");
			
			String startupStr = atts.getValue("", "startup");
			// Only the exact, case-sensitive values yes and true mark a startup component; an
			// absent attribute or any other value means no.
			this.m_currentComponent.m_isStartup = "yes".equals(startupStr) 
				|| "true".equals(startupStr);
		}
		
		/**
		 * Start a group member load instance
		 */
		private void startGroupMemberLoad(Attributes atts)
		{
			this.m_currentGroupMember = new GroupMemberInfo();
			
			this.m_currentGroupMember.m_groupName = atts.getValue("", "groupName");
			this.m_currentGroupMember.m_componentName = atts.getValue("", "componentName");
		}
		
		/**
		 * Provide the root definition information
		 */
		private void startDefinition(Attributes atts)
		{
			String versionStr = atts.getValue("","version");
			if (versionStr!=null && versionStr.length()>0) 
			{
				// An absent or empty version keeps the default of 1; a non-numeric one throws
				// NumberFormatException, which the SAXException handler in loadSource does not
				// catch.
				versionNumber  = Long.parseLong(versionStr);
			}
			displayName = atts.getValue("", "displayName");
			internalName = atts.getValue("", "internalName");
			// Passed unsplit to the class-path context; stays null when the attribute is absent.
			sharedJarNames = atts.getValue("", "sharedJars");
		}
	}

	/**
	 * The items cached from the loaded XML source
	 */
	private java.util.Collection componentInfos = new java.util.ArrayList();
	/**
	 * Both lists keep document order, which is the order registerComponents registers them in.
	 */
	private java.util.Collection groupMemberInfos = new java.util.ArrayList();

	/**
	 * The display name.
	 */
	private String displayName;
	
	/**
	 * The internal or default name.
	 */
	private String internalName;
	
	/**
	 * The version number of this plug-in
	 */
	private long versionNumber = 1;
	
	/**
	 * A set of jar names that should be considered shared.
	 */
	private String sharedJarNames;
}
