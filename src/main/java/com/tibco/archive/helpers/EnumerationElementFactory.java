package com.tibco.archive.helpers;

import java.util.List;

/**
 * Gives the allowed values of a String name/value pair when they are computed rather than
 * listed. Implementations need a public no-argument constructor.
 */
public interface EnumerationElementFactory {

    List getEnumerationElements();
}
