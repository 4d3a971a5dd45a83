/*
 * Exposes to JavaScript, as AppGroupBridge, a stateless pass-through to MedicineWidgetProvider
 * that stores and reads widget preference strings and asks all widgets to refresh.
 */
package com.brinoren

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppGroupBridgeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val MODULE_NAME = "AppGroupBridge"
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun saveToAppGroup(key: String, value: String) {
        MedicineWidgetProvider.writeWidgetPreference(reactContext, key, value)
    }

    @ReactMethod
    fun getFromAppGroup(key: String, promise: Promise) {
        // Only the read returns data, so it alone takes a Promise; the other two calls return
        // nothing to JavaScript.
        promise.resolve(MedicineWidgetProvider.readWidgetPreference(reactContext, key))
    }

    @ReactMethod
    fun reloadWidgetTimelines() {
        MedicineWidgetProvider.updateAllWidgets(reactContext)
    }
}
