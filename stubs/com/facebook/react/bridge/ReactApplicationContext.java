// Stand-in for React Native's ReactApplicationContext (the host framework; its runtime is native
// Android code that cannot run on this JVM). The context of the one React instance: it holds the
// native modules, knows the current activity, passes activity results to the registered
// listeners, and keeps what was handed to the JS side (the component it runs, the events emitted
// to it, the headless tasks started) where a caller can read it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Pair;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<String> runningComponents = new CopyOnWriteArrayList<>();
  private final List<Pair<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
  private final List<HeadlessJsTaskConfig> startedTasks = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter eventEmitter =
      (eventName, data) -> emittedEvents.add(Pair.create(eventName, data));
  private volatile boolean instanceActive;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /** Called by the host once every package's modules exist: the instance then runs. */
  public void initializeWithModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
    instanceActive = true;
  }

  public boolean hasActiveReactInstance() {
    return instanceActive;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  /** Only the device event emitter is a JS module here. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }

  public void runApplication(String componentName) {
    runningComponents.add(componentName);
  }

  public void startHeadlessTask(HeadlessJsTaskConfig taskConfig) {
    startedTasks.add(taskConfig);
  }

  public List<String> getRunningComponents() {
    return runningComponents;
  }

  public List<Pair<String, Object>> getEmittedEvents() {
    return emittedEvents;
  }

  public List<HeadlessJsTaskConfig> getStartedTasks() {
    return startedTasks;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
