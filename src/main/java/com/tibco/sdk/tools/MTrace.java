package com.tibco.sdk.tools;

/**
 * A trace sink: messages are sent per role ("debugRole", "errorRole", "infoRole") and category.
 */
public interface MTrace {

    boolean isRoleActive(String role);

    void debug(String role, String category, String message, Object[] args);
}
