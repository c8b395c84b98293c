/*
 * Turns tab bar configuration JSON into a config holding the tab items, packed color ints and rpx
 * sizes, and any missing optional key takes a built-in default.
 */
package uts.chui.customtabbar

import android.graphics.Color

import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 端配置。
 *
 * 尺寸统一从 JS bridge 以 rpx 传入。
 */
internal data class ChuiAndroidTabConfig(
    val items: List<ChuiAndroidTabItem>,
    val current: Int,
    val color: Int,
    val selectedColor: Int,
    val backgroundColor: Int,
    val fallbackIndicatorColor: Int,
    val barHeightRpx: Float,
    val indicatorHeightRpx: Float,
    val indicatorInsetRpx: Float,
    val horizontalMarginRpx: Float,
    val bottomOffsetRpx: Float,
    val cornerRadiusRpx: Float
) {
    companion object {
        /**
         * Returns null instead of throwing on any failure: a malformed string, a missing or
         * non-array list key, a non-object entry, or a color string that Color.parseColor rejects.
         */
        fun parse(json: String): ChuiAndroidTabConfig? {
            return runCatching {
                val obj = JSONObject(json)
                // list is the only required key, and an empty array still yields a config with no
                // items.
                val listArray: JSONArray = obj.getJSONArray("list")
                val items = mutableListOf<ChuiAndroidTabItem>()
                for (i in 0 until listArray.length()) {
                    // Missing text or icon keys become empty strings through optString, so an
                    // entry is never rejected for lacking them.
                    val item = listArray.getJSONObject(i)
                    items.add(
                        ChuiAndroidTabItem(
                            text = item.optString("text"),
                            iconPath = item.optString("iconPath"),
                            selectedIconPath = item.optString("selectedIconPath")
                        )
                    )
                }
                // Numeric keys accept JSON numbers or numeric strings and are narrowed from double
                // to float, so a barHeight of 128 becomes 128.0f.
                ChuiAndroidTabConfig(
                    items = items,
                    current = obj.optInt("current", 0),
                    color = Color.parseColor(obj.optString("color", "#333333")),
                    selectedColor = Color.parseColor(obj.optString("selectedColor", "#E3363C")),
                    backgroundColor = Color.parseColor(obj.optString("backgroundColor", "#ffffff")),
                    fallbackIndicatorColor = Color.parseColor(obj.optString("fallbackIndicatorColor", "#ffffff")),
                    barHeightRpx = obj.optDouble("barHeight", 128.0).toFloat(),
                    indicatorHeightRpx = obj.optDouble("indicatorHeight", 144.0).toFloat(),
                    indicatorInsetRpx = obj.optDouble("indicatorInset", -12.0).toFloat(),
                    horizontalMarginRpx = obj.optDouble("horizontalMargin", 16.0).toFloat(),
                    bottomOffsetRpx = obj.optDouble("bottomOffset", 32.0).toFloat(),
                    cornerRadiusRpx = obj.optDouble("cornerRadius", 64.0).toFloat()
                )
            }.getOrNull()
        }
    }
}
