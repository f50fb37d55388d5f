package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ClassPathResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * A class path resolver that will read raw bytes for entries in a JAR file.
 * The contents of the JAR file is streamed into this cache for use.
 */
public class JarStreamClassPathResolver implements ClassPathResolver
{
	/**
	 * Returns the input stream for the given path
	 */
	public InputStream resolvePathAsStream(String name, boolean wontAskAgain)
	{
		ByteArrayInputStream result = null;
		
		byte[] bytes = this.resolvePathAsBytes(name, wontAskAgain);
		if(bytes!=null)
		{
			result = new ByteArrayInputStream(bytes);
		}
		
		return result;
	}

	/**
	 * Returns the raw bytes for the given path.
	 */
	public byte[] resolvePathAsBytes(String name, boolean wontAskAgain)
	{
		// Return the entry in the list, even if it is the dummy
		byte[] result = (byte[])this.entries.get(name);
		
		// Check that the WONT_ASK_AGAIN has not been asked again
		if(result!=null)
		{
			// Compared by identity: only the marker array means consumed, so a genuinely empty
			// entry, being a different array, is still returned.
			if(result==WONT_ASK_AGAIN)
			{
				throw new IllegalStateException("The path " + name + " was requested a " +
					"second time on a resource marked 'wontAskAgain'.");
			}
			else
			{
				if(wontAskAgain)
				{
					// The bytes are handed out this once; doesPathExist keeps answering true for
					// the path afterwards.
					this.entries.put(name, WONT_ASK_AGAIN);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks for a resource at the given path
	 */
	public boolean doesPathExist(String name)
	{
		return this.entries.containsKey(name);
	}
	
	/**
	 * Gets an unmodifiable List of Manifest objects that have
	 * been loaded into this cache.
	 */
	public List getManifests()
	{
		return Collections.unmodifiableList(this.manifests);
	}
	
	/**
	 * Opens the given stream to a JAR file and copies the resource
	 * contents into the raw bytes cache.  Note, this method does
	 * not duplicate entries.
	 */
	public void cacheStreamContents(InputStream jarStream) throws IOException
	{
		cacheJarStreamContents(new JarInputStream(jarStream));
	}

	/**
	 * As cacheStreamContents, for a stream that is already a JarInputStream.
	 */
	public void cacheJarStreamContents(JarInputStream actualStream) throws IOException
	{
		for(JarEntry currEntry = actualStream.getNextJarEntry(); currEntry!=null; currEntry=actualStream.getNextJarEntry())
		{
			// Do we want to read the bytes from this entry
			if(!currEntry.isDirectory() && !this.entries.containsKey(currEntry.getName()))
			{
				// Read the bytes of the entry
				byte[] bytes = streamToBytes(actualStream);
				
				// Add the bytes into the cache
				this.entries.put(currEntry.getName(), bytes);
			}
			
			// Close the current entry so that we can go to the next one
			actualStream.closeEntry();
		}
		
		// Process a manifest, if one was present
		Manifest manifest = actualStream.getManifest();
		// JarInputStream reads the manifest itself when it comes first, so it appears here rather
		// than as a cached entry.
		if(manifest != null)
		{
			this.manifests.add(manifest);
		}
		
		// Close the stream
		actualStream.close();
	}
	
	/**
	 * Reads the bytes from the given stream and returns
	 * the result as an array of bytes.
	 */
	public static byte[] streamToBytes(InputStream stream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		byte buffer[] = new byte[2048];
		// read returns -1 at the end of the current JAR entry, which ends the loop; the 2048-byte
		// buffer only sets the chunk size.
		for(int readBytes = 0; (readBytes=stream.read(buffer))>0;)
		{
			bytes.write(buffer, 0, readBytes);
		}
		
		return bytes.toByteArray();
	}
	
	/**
	 * Storage for the raw data accessed by this instance.  A special
	 * byte array instance (WONT_ASK_AGAIN) is used to mark an entry
	 * as having been consumed.
	 */
	private Map entries = new HashMap();
	
	/**
	 * The magic value that shows that a path has been resolved with
	 * <code>wontAskAgain</code> set to true.
	 */
	private static final byte[] WONT_ASK_AGAIN = new byte[0];

	/**
	 * A list of discovered manifests
	 */
	private List manifests = new ArrayList();
}
