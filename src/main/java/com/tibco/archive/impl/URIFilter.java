/*
 * Callback that answers yes or no for a given URI string.
 */
package com.tibco.archive.impl;

public interface URIFilter {
  public boolean filterURI(String uri);
}
