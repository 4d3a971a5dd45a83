package com.brinoren

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A promise as the JS side hands it to a module method: keeps each way it settled. */
class RecordingPromise : Promise {
  data class Rejection(val code: String, val message: String)

  /** Resolved values (maps as plain maps) and rejections, in order. */
  val outcomes = mutableListOf<Any?>()

  override fun resolve(value: Any?) {
    outcomes.add(if (value is WritableMap) value.toHashMap() else value)
  }

  override fun reject(code: String, message: String) {
    outcomes.add(Rejection(code, message))
  }

  override fun reject(code: String, message: String, throwable: Throwable) = reject(code, message)
}

val app: Application
  get() = RuntimeEnvironment.getApplication()

/** The React instance of the running app, as the host holds it. */
fun reactContext(): ReactApplicationContext = (app as ReactApplication).reactNativeHost.reactContext

inline fun <reified T : NativeModule> module(): T = reactContext().getNativeModule(T::class.java)!!

fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

fun launchMainActivity(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Places a widget and draws it as the home screen does, with an APPWIDGET_UPDATE broadcast. */
fun placeWidget(appWidgetId: Int = 1): Int {
  val provider = ComponentName(app, MedicineWidgetProvider::class.java)
  shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(appWidgetId, provider)
  app.sendBroadcast(
    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .setComponent(provider)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)),
  )
  idleMainLooper()
  return appWidgetId
}

fun widgetView(appWidgetId: Int, viewId: Int): View =
  shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId).findViewById(viewId)!!

fun widgetText(appWidgetId: Int, viewId: Int): String = (widgetView(appWidgetId, viewId) as TextView).text.toString()
