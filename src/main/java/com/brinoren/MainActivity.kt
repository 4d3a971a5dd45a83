package com.brinoren

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On a cold start, the launching intent may carry a notification action.
    NotificationActionBridgeModule.dispatchNotificationActionIntent(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Later getIntent() calls then see this newest intent rather than the one that created the
    // activity.
    setIntent(intent)
    // While the activity is already running, notification taps arrive here instead of in onCreate.
    NotificationActionBridgeModule.dispatchNotificationActionIntent(intent)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "MedicineReminder"

  /**
   * Returns the instance of the [ReactActivityDelegate]. Uses [DefaultReactActivityDelegate],
   * with Fabric enabled according to the new architecture flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
