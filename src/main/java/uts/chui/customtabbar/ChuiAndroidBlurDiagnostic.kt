/*
 * Packs a snapshot of the tab bar blur state into a JSON string for diagnostics. The constructor
 * carries view and error details, and toJson adds fixed dependency facts, the device SDK level and
 * a readable hint derived from state.
 */
package uts.chui.customtabbar

import android.os.Build

import org.json.JSONObject

internal data class ChuiAndroidBlurDiagnostic(
    val state: String,
    val realBlur: Boolean,
    val reason: String,
    val rootViewClass: String,
    val blurViewClass: String,
    val rootAttached: Boolean,
    val blurViewAttached: Boolean,
    val hardwareAccelerated: Boolean,
    val errorType: String,
    val errorMessage: String
) {
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("platform", "android")
        obj.put("state", state)
        obj.put("realBlur", realBlur)
        obj.put("reason", reason)
        // The dependency and expected class names are fixed strings, reported whatever is actually
        // on the classpath.
        obj.put("dependency", "com.github.Dimezis:BlurView:version-2.0.6")
        obj.put("expectedClass", "eightbitlab.com.blurview.BlurView")
        obj.put("sdkInt", Build.VERSION.SDK_INT)
        // The algorithm name is inferred from the SDK level alone: SDK 30 reports
        // RenderScriptBlur, while SDK 31 and above report RenderEffectBlur.
        obj.put("algorithm", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "RenderEffectBlur" else "RenderScriptBlur")
        obj.put("rootViewClass", rootViewClass)
        obj.put("blurViewClass", blurViewClass)
        obj.put("rootAttached", rootAttached)
        obj.put("blurViewAttached", blurViewAttached)
        obj.put("hardwareAccelerated", hardwareAccelerated)
        obj.put("errorType", errorType)
        obj.put("errorMessage", errorMessage)

        // Any state not listed here falls through to the still-initializing hint.
        val hint = when (state) {
            "active" -> "BlurView 2.0.6 已启用，当前为真实背景模糊"
            "dependency_missing" -> "BlurView 未进入当前基座，请重新云端制作 Android 自定义调试基座"
            "root_unavailable" -> "未找到 android.R.id.content 采样根节点"
            "not_initialized" -> "TabBar 尚未创建"
            "released" -> "TabBar 已释放"
            "not_hardware_accelerated" -> "当前 Window 未开启硬件加速，BlurView 无法工作"
            "setup_failed" -> "BlurView 初始化失败，请查看 errorType、errorMessage 和 ChuiCustomTabBar 日志"
            else -> "BlurView 正在初始化"
        }
        obj.put("hint", hint)
        return obj.toString()
    }
}
