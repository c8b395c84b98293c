/*
 * Exposes the custom tab bar controls to Kotlin and JS by forwarding each call to
 * ChuiCustomTabBarNative. Each ByJs function calls its Kotlin twin with the same arguments, except
 * that the change callback first turns a UTSCallback into a Kotlin function of the tab index. A
 * generation value can be read and later handed back to the conditional hide call.
 */
package uts.sdk.modules.chuiCustomTabbar

import io.dcloud.uts.UTSCallback
import uts.chui.customtabbar.ChuiCustomTabBarNative

fun showCustomTabBar(configJson: String) {
  ChuiCustomTabBarNative.show(configJson)
}

fun setCustomTabBarChangeCallback(callback: ((Number) -> Unit)?) {
  ChuiCustomTabBarNative.setChangeCallback(callback)
}

fun setCustomTabBarActive(index: Number) {
  ChuiCustomTabBarNative.setActive(index)
}

fun setCustomTabBarHidden(hidden: Boolean) {
  ChuiCustomTabBarNative.setHidden(hidden)
}

fun removeCustomTabBar() {
  ChuiCustomTabBarNative.remove()
}

fun getCustomTabBarGeneration(): Number {
  return ChuiCustomTabBarNative.getGeneration()
}

/**
 * Takes a generation value, such as one read from getCustomTabBarGeneration, and passes it to the
 * native side unchanged.
 */
fun hideCustomTabBarIfGenerationUnchanged(generation: Number) {
  ChuiCustomTabBarNative.hideIfGenerationUnchanged(generation)
}

fun getCustomTabBarBlurStatus(): String {
  return ChuiCustomTabBarNative.getBlurStatus()
}

fun showCustomTabBarByJs(configJson: String): Unit {
  showCustomTabBar(configJson)
}

fun setCustomTabBarChangeCallbackByJs(callback: UTSCallback?): Unit {
  // A null UTSCallback becomes a null Kotlin callback, so JS can pass null where a callback is
  // expected.
  setCustomTabBarChangeCallback(if (callback == null) { null } else {
    // Reuse the cached function wrapper, creating it on first use
    val fnJS = if (callback.fnJS != null) {
      callback.fnJS
    } else {
      callback.fnJS = fun(index: Number): Unit {
        callback.invoke(index)
      }
      callback.fnJS
    }
    fnJS as (index: Number) -> Unit
  })
}

fun setCustomTabBarActiveByJs(index: Number): Unit {
  setCustomTabBarActive(index)
}

fun setCustomTabBarHiddenByJs(hidden: Boolean): Unit {
  setCustomTabBarHidden(hidden)
}

fun removeCustomTabBarByJs(): Unit {
  removeCustomTabBar()
}

fun getCustomTabBarGenerationByJs(): Number {
  return getCustomTabBarGeneration()
}

fun hideCustomTabBarIfGenerationUnchangedByJs(generation: Number): Unit {
  hideCustomTabBarIfGenerationUnchanged(generation)
}

fun isLiquidGlassEnabledByJs(): Boolean {
  return isLiquidGlassEnabled()
}

fun getCustomTabBarBlurStatusByJs(): String {
  return getCustomTabBarBlurStatus()
}

/**
 * Always returns false, so isLiquidGlassEnabledByJs also always reports false.
 */
fun isLiquidGlassEnabled(): Boolean {
  return false
}
