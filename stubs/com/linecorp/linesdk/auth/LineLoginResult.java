// Stand-in for the LINE SDK's LineLoginResult (LINE sign-in is a service that is not served or
// rebuilt here): what the LINE login screen returned.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;

public class LineLoginResult {
  private final LineApiResponseCode responseCode;
  private final LineIdToken lineIdToken;
  private final LineApiError errorData;

  public LineLoginResult(LineApiResponseCode responseCode, LineIdToken lineIdToken, LineApiError errorData) {
    this.responseCode = responseCode;
    this.lineIdToken = lineIdToken;
    this.errorData = errorData;
  }

  public LineApiResponseCode getResponseCode() {
    return responseCode;
  }

  public LineIdToken getLineIdToken() {
    return lineIdToken;
  }

  public LineApiError getErrorData() {
    return errorData;
  }
}
