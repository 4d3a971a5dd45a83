// Stand-in for React Native's JavaOnlyMap (the host framework; its runtime is native Android code
// that cannot run on this JVM): a WritableMap that holds its values in Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new HashMap<>();

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putMap(String key, WritableMap value) {
    values.put(key, value);
  }

  /** A copy with nested maps copied as well. */
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Object value = entry.getValue();
      copy.put(entry.getKey(), value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value);
    }
    return copy;
  }
}
