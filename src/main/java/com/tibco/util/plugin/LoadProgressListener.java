package com.tibco.util.plugin;

/** Implemented by callers to listen to progress in loading plugins */
public interface LoadProgressListener {
    /**
     * Reports progress as the current index out of the maximum index.
     */
    void finishedLoadingPlugin(int currentPluginIndex, int maxPluginIndex);
};
