/*
 * Stand-in, test class path only: the web host's WebserverAuthenticationPlugIn, outside this library. It keeps the
 * configuration its init was given (see AuthenticationPlugInStandIn) and signs no one in.
 */
package com.tibco.pof.authorization.http;

import com.tibco.pof.authorization.AuthenticationPlugInStandIn;

public class WebserverAuthenticationPlugIn extends AuthenticationPlugInStandIn {
}
