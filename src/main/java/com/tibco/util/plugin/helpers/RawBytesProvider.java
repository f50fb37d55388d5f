package com.tibco.util.plugin.helpers;

/**
 * This interface provides access to the raw bytes contained in the plugin jar
 */
interface RawBytesProvider
{
   /**
    * Get the bytes contained in the plugin jar at the path given.
    */
   byte[] getBytesAtPath(String path);
}
