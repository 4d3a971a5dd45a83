// Stand-in for React Native's ReactNativeHost (the host framework; its runtime is native Android
// code that cannot run on this JVM). It owns the application's one React instance.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** The running instance's context; the first call creates it with every package's modules. */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(context));
      }
      context.initializeWithModules(modules);
      reactContext = context;
    }
    return reactContext;
  }
}
