// Stand-in for the LINE SDK's Scope (LINE sign-in is a service that is not served or rebuilt here):
// the permissions a login asks for.
package com.linecorp.linesdk;

public enum Scope {
  PROFILE,
  OPENID_CONNECT
}
