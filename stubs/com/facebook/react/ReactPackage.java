// Stand-in for React Native's ReactPackage (the host framework; its runtime is native Android code
// that cannot run on this JVM): a package gives the host its native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
