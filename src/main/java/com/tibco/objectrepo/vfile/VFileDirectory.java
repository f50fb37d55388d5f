package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;

import java.util.Iterator;

/**
 * A virtual directory; its children are VFiles, in the order they were added.
 */
public interface VFileDirectory extends VFile {

    Iterator getChildren() throws ObjectRepoException;
}
