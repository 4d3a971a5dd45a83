// Stand-in for React Native's Arguments (the host framework; its runtime is native Android code
// that cannot run on this JVM): makes the maps handed to JS.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
