/*
 * Stand-in, test class path only: the authentication plug-ins belong to the web host's sign-in
 * side, outside this library. This one only keeps the configuration its init was given; it
 * signs no one in.
 */
package com.tibco.pof.authorization;

import com.tibco.dd.authentication.AuthenticationConfiguration;

public abstract class AuthenticationPlugInStandIn {

    private AuthenticationConfiguration mConfiguration;

    public void init(AuthenticationConfiguration configuration) {
        mConfiguration = configuration;
    }

    public AuthenticationConfiguration getConfiguration() {
        return mConfiguration;
    }
}
