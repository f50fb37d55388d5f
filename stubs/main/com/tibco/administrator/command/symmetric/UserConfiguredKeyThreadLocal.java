/*
 * Stand-in: the user-configured key store lies outside this library (it belongs to the
 * administration server). With no key store to open, these calls do nothing, and "#!!" values
 * decrypt through ObfuscationEngine as "#!" values do.
 */
package com.tibco.administrator.command.symmetric;

public class UserConfiguredKeyThreadLocal {

    public static void initKeyStore() {
    }

    public static void initApplicationContext(Object context) {
    }
}
