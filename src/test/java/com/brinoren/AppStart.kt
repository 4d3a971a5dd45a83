package com.brinoren

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README), not one of the tests: launches MainActivity as Android's launcher does
 * and prints what the React Native host holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    launchMainActivity(launcherIntent())
    val context = reactContext()
    println("Application: ${app.javaClass.name}")
    println("Activity: ${context.currentActivity?.componentName?.flattenToShortString()}")
    println("JS component loaded: ${context.runningComponents.joinToString()}")
    println("Native modules: ${context.nativeModules.joinToString { it.name }}")
  }
}
