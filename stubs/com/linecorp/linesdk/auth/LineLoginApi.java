// Stand-in for the LINE SDK's LineLoginApi (LINE sign-in is a service that is not served or
// rebuilt here). It gives the Intent that opens the LINE login screen and reads the result Intent
// that screen returns: its response code, ID token and error message.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.Scope;
import java.util.ArrayList;

public final class LineLoginApi {
  public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
  public static final String EXTRA_CHANNEL_ID = "channel_id";
  public static final String EXTRA_SCOPES = "scopes";
  public static final String EXTRA_RESPONSE_CODE = "response_code";
  public static final String EXTRA_ID_TOKEN = "id_token";
  public static final String EXTRA_ERROR_MESSAGE = "error_message";

  private LineLoginApi() {}

  public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
    ArrayList<String> scopes = new ArrayList<>();
    for (Scope scope : params.getScopes()) {
      scopes.add(scope.name());
    }
    return new Intent(ACTION_LOGIN)
        .putExtra(EXTRA_CHANNEL_ID, channelId)
        .putStringArrayListExtra(EXTRA_SCOPES, scopes);
  }

  /** A result Intent without a known response code reads as an internal error. */
  public static LineLoginResult getLoginResultFromIntent(Intent intent) {
    LineApiResponseCode responseCode = LineApiResponseCode.INTERNAL_ERROR;
    String code = intent.getStringExtra(EXTRA_RESPONSE_CODE);
    for (LineApiResponseCode candidate : LineApiResponseCode.values()) {
      if (candidate.name().equals(code)) {
        responseCode = candidate;
      }
    }
    String idToken = intent.getStringExtra(EXTRA_ID_TOKEN);
    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
    return new LineLoginResult(
        responseCode,
        idToken == null ? null : new LineIdToken(idToken),
        errorMessage == null ? null : new LineApiError(errorMessage));
  }
}
