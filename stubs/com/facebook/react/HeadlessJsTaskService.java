// Stand-in for React Native's HeadlessJsTaskService (the host framework; its runtime is native
// Android code that cannot run on this JVM). On start it asks the subclass for a task and hands
// that task to the JS side of the application's React instance.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    ((ReactApplication) getApplication()).getReactNativeHost().getReactContext().startHeadlessTask(taskConfig);
    return START_REDELIVER_INTENT;
  }

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  /** Takes a partial wake lock at once, so a task can start while the screen is off. */
  public static synchronized void acquireWakeLockNow(Context context) {
    if (wakeLock != null && wakeLock.isHeld()) {
      return;
    }
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getName());
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
