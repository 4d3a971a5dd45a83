// Stand-in for React Native's Promise (the host framework; its runtime is native Android code that
// cannot run on this JVM): the JS side hands one to a module method and awaits it.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
