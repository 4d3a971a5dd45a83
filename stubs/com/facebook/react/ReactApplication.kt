// Stand-in for React Native's ReactApplication (the host framework; its runtime is native Android
// code that cannot run on this JVM): the application hands its ReactNativeHost to the host.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
