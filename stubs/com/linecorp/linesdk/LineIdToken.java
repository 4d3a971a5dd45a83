// Stand-in for the LINE SDK's LineIdToken (LINE sign-in is a service that is not served or rebuilt
// here): the ID token a login returns, as its raw string.
package com.linecorp.linesdk;

public class LineIdToken {
  private final String rawString;

  public LineIdToken(String rawString) {
    this.rawString = rawString;
  }

  public String getRawString() {
    return rawString;
  }
}
