// Stand-in for the LINE SDK's LineApiError (LINE sign-in is a service that is not served or rebuilt
// here): why a login failed.
package com.linecorp.linesdk;

public class LineApiError {
  private final String message;

  public LineApiError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
