// Stand-in for the LINE SDK's LineApiResponseCode (LINE sign-in is a service that is not served or
// rebuilt here): how a login ended.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
  SUCCESS,
  CANCEL,
  INTERNAL_ERROR
}
