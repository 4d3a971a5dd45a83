// Stand-in for React Native's WritableMap (the host framework; its runtime is native Android code
// that cannot run on this JVM): a map of values handed to JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putString(String key, String value);

  void putMap(String key, WritableMap value);

  HashMap<String, Object> toHashMap();
}
