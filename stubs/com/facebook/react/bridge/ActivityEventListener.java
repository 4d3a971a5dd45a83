// Stand-in for React Native's ActivityEventListener (the host framework; its runtime is native
// Android code that cannot run on this JVM): hears the current activity's results.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
