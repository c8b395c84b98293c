/*
 * Builds one vertical tab cell: an icon above a text label, both shifted sideways by the same
 * offset, with sizes given in rpx and turned into pixels through the supplied scale. Both icon
 * bitmaps are decoded once when the cell is built. The cell starts unselected, and applySelected
 * swaps the icon, text colour and weight each time the caller changes the selection.
 */
package uts.chui.customtabbar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.UTSAndroid

import java.net.URLDecoder

internal class ChuiAndroidTabItemView(
	private val config: ChuiAndroidTabConfig,
	item: ChuiAndroidTabItem,
	index: Int,
	private val rpxScale: Float,
	contentOffsetX: Float
) : LinearLayout(UTSAndroid.getUniActivity()!!) {
	private val iconView = ImageView(context)
	private val titleView = TextView(context)
	private val normalBitmap = loadBitmap(context, item.iconPath)
	private val selectedBitmap = loadBitmap(context, item.selectedIconPath)

	init {
		tag = index
		orientation = LinearLayout.VERTICAL
		gravity = Gravity.CENTER_HORIZONTAL
		isClickable = true
		isFocusable = true
		// Child clipping is off so the icon and title, moved by contentOffsetX, are not cut off at
		// this cell's edges.
		clipChildren = false
		setPadding(0, rpx(28f), 0, 0)

		iconView.translationX = contentOffsetX
		addView(iconView, LayoutParams(rpx(40f), rpx(40f)))

		titleView.text = item.text
		titleView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			rpx(20f).toFloat()
		)
		titleView.translationX = contentOffsetX
		titleView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
		titleView.gravity = Gravity.CENTER
		addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, rpx(28f)).apply {
			topMargin = rpx(4f)
		})

		applySelected(false)
	}

	fun applySelected(selected: Boolean) {
		// Uses the normal icon when the selected one failed to load, so a missing selected icon
		// does not clear the image.
		iconView.setImageBitmap(if (selected && selectedBitmap != null) selectedBitmap else normalBitmap)
		titleView.setTextColor(if (selected) config.selectedColor else config.color)
		titleView.typeface = Typeface.create(
			"sans-serif",
			if (selected) Typeface.BOLD else Typeface.NORMAL
		)
		isSelected = selected
	}

	private fun loadBitmap(context: Context, value: String): Bitmap? {
		val decoded = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrElse { value }
		val normalized = decoded.removePrefix("file://")
		BitmapFactory.decodeFile(normalized)?.let { return it }

		// Not a readable file path: try to resolve it inside the APK assets
		val assetPath = when {
			normalized.contains("/android_asset/") -> normalized.substringAfter("/android_asset/")
			normalized.startsWith("android_asset/") -> normalized.removePrefix("android_asset/")
			else -> ""
		}
		if (assetPath.isEmpty()) {
			return null
		}

		return runCatching {
			context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
		}.getOrNull()
	}

	private fun rpx(value: Float): Int {
		// Rounds to the nearest pixel: with rpxScale 1.44, rpx(40f) is (57.6 + 0.5).toInt() = 58.
		return (value * rpxScale + 0.5f).toInt()
	}
}
