/*
 * Stand-in: the per-thread application context of the user-configured key store lies outside
 * this library. With no context to open or close, these calls do nothing.
 */
package com.tibco.security.dyn;

public class LegacySupport {

    public static void startApplicationContext(Object context) {
    }

    public static void endApplicationContext(Object context) {
    }
}
