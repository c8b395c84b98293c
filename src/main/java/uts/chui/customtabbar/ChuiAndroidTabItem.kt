/*
 * Holds one tab's label and its normal and selected icon paths.
 */
package uts.chui.customtabbar

internal data class ChuiAndroidTabItem(
    val text: String,
    val iconPath: String,
    val selectedIconPath: String
)
