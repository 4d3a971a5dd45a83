/*
 * Builds the four bridge modules that JS calls into, each given the React application context the
 * host passes in.
 */
package com.brinoren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's native modules, as JS finds them by name. */
class MedicineReminderPackage : ReactPackage {
  /**
   * ReactBridgeTest expects the module names in exactly this order.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          AppGroupBridgeModule(reactContext),
          LineLoginBridgeModule(reactContext),
          NotificationActionBridgeModule(reactContext),
          QRCodeImageBridgeModule(reactContext),
      )
}
