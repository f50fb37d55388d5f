/*
 * Stand-in, test class path only: the web host's CookieAuthenticationPlugIn, outside this library. It keeps the
 * configuration its init was given (see AuthenticationPlugInStandIn) and signs no one in.
 */
package com.tibco.pof.authorization.http;

import com.tibco.pof.authorization.AuthenticationPlugInStandIn;

public class CookieAuthenticationPlugIn extends AuthenticationPlugInStandIn {
}
