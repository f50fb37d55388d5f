package com.tibco.archive;

/**
 * An archive of a whole application rather than of one service.
 */
public interface ApplicationArchive extends ServiceArchive {
}
