package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ClassPathResolver;
import com.tibco.util.plugin.PluginClassPathContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * A classloader used for loading plugins that are availabe either via
 * InputStreams of raw binary data, or via JAR retrievable URLs. As the
 * InputStreams are read, the resources are loaded and cached within
 * the loader so that the sources (e.g. InputStreams) only need to
 * be read once.
 */
class InputStreamAndJarClassLoader 
		extends java.net.URLClassLoader 
		implements PluginClassPathContext, RawBytesProvider
{
	/**
	 * Create a new instance that delegates missing items to the given
	 * shared classloader.
	 */
	public InputStreamAndJarClassLoader(SharedJarClassLoader sharedLoader)
	{
		// Starts with no URLs; under normal delegation the shared loader, as parent, is asked for
		// a class before this loader's own lookup.
		super(EMPTY_URLS, sharedLoader);
		this.sharedJarLoader = sharedLoader;
		
		// Field initialisers run before this body, so jarStreamResolver and resolvers already
		// exist here; the JAR cache is registered before any resolver added later.
		this.resolvers.addResolver(this.jarStreamResolver);
	}
	
	/* *************************************************************************
	 * Implementation of the PluginClassPathContext Interface
	 * ************************************************************************* */
	/**
	 * Returns the classloader that is managing this set of additional paths.
	 */
	public ClassLoader getClassLoader()
	{
		return this;
	}
	

	/**
	 * Adds the named path to the end of the list of paths that are
	 * available for locating resources.
	 */
	public void addUrlToClassPath(java.net.URL resourceUrl)
	{
		this.addURL(resourceUrl);
	}
	
	/**
	 * Adds a JAR input stream to the current list of class path entries.
	 * This mechanism allows plugins to be loaded from ZIP or JAR archives
	 * which are read from streams (e.g. ZIP files archived within plugin-definition
	 * ZIP files).
	 */
	public void addJarInputStreamToClassPath(InputStream jarInputStream) throws IOException
	{
		// The resolver reads the stream to its end and closes it; for duplicate entry names the
		// first copy cached is kept.
		this.jarStreamResolver.cacheStreamContents(jarInputStream);
	}
	
	/**
	 * Adds a new custom resolver to the array of resolvers used for this
	 * loader.
	 */
	public void addClassPathResolver(ClassPathResolver newResolver)
	{
		this.resolvers.addResolver(newResolver);
	}
	
	/* *************************************************************************
	 * Overriding the classloader implementation
	 * ************************************************************************* */
	/**
	 * Defines classes from the resolvers, falling back to the parent
	 * (URLClassLoader) implementation.
	 */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		// Create the path
		String path = name.replace('.','/').concat(".class");
		
		// Obtain the byte array from the resolvers, which include
		// the cached JAR data.
		byte[] data = this.resolvers.resolvePathAsBytes(path, /* mark as consumed */ true);
		
		// Create the class.
		Class result = null;
		// Class bytes are marked consumed because a defined class is cached by the loader and its
		// bytes are not asked for again; the JAR cache throws IllegalStateException on a second
		// request.
		if(data!=null)
		{
			result = defineClass(name, data, 0, data.length);
		}
		else
		{
			// Falls back to the URLs added through addUrlToClassPath, throwing
			// ClassNotFoundException when none has the class.
			result = super.findClass(name);
		}
		
		return result;
	}
	
	/**
	 * Obtains the resource as an input stream from the JAR stream cache in this
	 * loader.
	 */
	public InputStream getResourceAsStream(String path)
	{
		// Unlike the inherited version, which asks the parent first, entries held by the resolvers
		// win over the shared loader; resources are not marked consumed, so they can be read
		// repeatedly.
		InputStream result = this.resolvers
			.resolvePathAsStream(path, /* mark as consumed */ false);
		
		if(result==null)
		{
			result = super.getResourceAsStream(path);
		}
		
		return result;
	}
	
	/**
	 * Paths held by the resolvers get a 'tibcl' URL served by this
	 * loader's stream handler.
	 */
	public java.net.URL findResource(String name)
	{
		// If the resolver list contains the path,
		// return a URL object with the valid path.
		java.net.URL result = null;
		
		boolean contains = this.resolvers.doesPathExist(name);
		if(!contains)
		{
			result = super.findResource(name);
		}
		else
		{
			try
			{
				// Passing the handler directly means no global handler for the tibcl protocol has
				// to be registered; a malformed URL leaves the result null.
				result = new java.net.URL("tibcl","anything", 80, name, urlStreamHandler);
			}
			catch(java.net.MalformedURLException e)
			{
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the raw bytes at the given location 
	 */
	public byte[] getBytesAtPath(String requestedPath)
	{
		return this.resolvers.resolvePathAsBytes(requestedPath, false);
	}
	
	/**
	 * Provides a set of jar names that should be considered shared.
	 */
	public void addSharedJarNames(String sharedJars)
	{
		if(sharedJars!=null && sharedJars.length()>0)
		{
			// Names may be separated by ';' or ':', so "a.jar;b.jar:c.jar" gives three names;
			// empty segments produce no token.
			StringTokenizer tokens = new StringTokenizer(sharedJars, ";:");
			while(tokens.hasMoreTokens())
			{
				String currJarName = tokens.nextToken();
				this.sharedJarLoader.addSharedJarToPath(currJarName);
			}
		}
	}
	
	/* -----------------------------------------------------------------------------
	 * Byte array Jar Handler 
	 * ----------------------------------------------------------------------------- */
	/**
	 *  The jar stream cache that contains raw byte arrays for jars
	 *  which were loaded
	 */
	private JarStreamClassPathResolver jarStreamResolver = new JarStreamClassPathResolver();
	
	/**
	 * The shared class loader where we get our default shared classes from.
	 */
	private SharedJarClassLoader sharedJarLoader;
	
	/* -----------------------------------------------------------------------------
	 * URLStreamHandler implementation
	 * ------------------------------------------------------------------------------- */
	/**
	 * The URL stream handler used to supply resources for a given path
	 */
	private java.net.URLStreamHandler urlStreamHandler = new ClassLoaderUrlStreamHandler(this);

	/* -----------------------------------------------------------------------------
	 * Member variables and constants
	 * ------------------------------------------------------------------------------- */
	private static final java.net.URL EMPTY_URLS[] = {};
	
	/**
	 * The list of resolvers that we use to help resolve the items that 
	 * are available in this class loader.
	 */
	private ClassPathResolverCollection resolvers = new ClassPathResolverCollection();
}
