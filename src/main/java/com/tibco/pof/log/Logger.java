package com.tibco.pof.log;

import com.tibco.sdk.tools.MTrace;

/**
 * Holds the process-wide trace; null means tracing is off.
 */
public class Logger {

    private static MTrace sLogger;

    public static MTrace getLogger() {
        return sLogger;
    }

    public static void setLogger(MTrace logger) {
        sLogger = logger;
    }
}
