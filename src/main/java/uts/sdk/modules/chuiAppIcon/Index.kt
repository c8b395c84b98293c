/*
 * Sends an app icon operation and name, with the application context, to ChuiAppIconNative, which
 * reports its result as a string. The JS entry point wraps a UTSCallback as a Kotlin string
 * function before taking the same path.
 */
package uts.sdk.modules.chuiAppIcon

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import uts.chui.appicon.ChuiAppIconNative

fun appIconCall(operation: String, name: String, callback: (String) -> Unit) {
  ChuiAppIconNative.call(UTSAndroid.getAppContext(), operation, name, callback)
}

fun appIconCallByJs(operation: String, name: String, callback: UTSCallback): Unit {
  // Reuse the cached function wrapper, creating it on first use
  val fnJS = if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(result: String): Unit {
      callback.invoke(result)
    }
    callback.fnJS
  }
  // The cast relies on fnJS holding the string function built above, so repeated calls with one
  // callback pass the same function object.
  appIconCall(operation, name, fnJS as (result: String) -> Unit)
}
