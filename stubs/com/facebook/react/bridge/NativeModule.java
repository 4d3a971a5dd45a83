// Stand-in for React Native's NativeModule (the host framework; its runtime is native Android code
// that cannot run on this JVM): JS finds a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
