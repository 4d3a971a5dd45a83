// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the host framework; its runtime is
// native Android code that cannot run on this JVM). Nothing loads the new architecture's native
// libraries here, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
