// Stand-in for React Native's DeviceEventManagerModule (the host framework; its runtime is native
// Android code that cannot run on this JVM): its JS emitter of device events.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
