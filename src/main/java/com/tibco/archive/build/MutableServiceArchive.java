package com.tibco.archive.build;

import com.tibco.archive.ServiceArchive;

/**
 * A service archive being built; a descriptor added to it is told so through onAdd.
 */
public interface MutableServiceArchive extends ServiceArchive {
}
