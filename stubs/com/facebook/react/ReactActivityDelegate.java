// Stand-in for React Native's ReactActivityDelegate (the host framework; its runtime is native
// Android code that cannot run on this JVM). Loading the app takes the application's React
// instance (created with its packages' modules on first use), makes this activity the current one,
// and has the JS side run the main component.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(mainComponentName);
  }

  protected void loadApp(String appKey) {
    reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
    reactContext.onHostResume(activity);
    reactContext.runApplication(appKey);
  }

  public void onDestroy() {
    if (reactContext != null) {
      reactContext.onHostDestroy(activity);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (reactContext != null) {
      reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
