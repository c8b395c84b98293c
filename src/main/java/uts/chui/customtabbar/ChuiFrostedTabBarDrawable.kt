/*
 * Paints a pill-shaped frosted-glass background lightly tinted by the given colour. Each draw
 * stacks six rounded-rect passes: a tinted base gradient, a white frost wash, a dark shade over
 * the lower part, a white highlight limited to the top, an outer light border and an inner dark
 * hairline. With realBlurEnabled set, the base and the outer border are far more transparent, so
 * more of what lies behind shows through. setAlpha and setColorFilter push one value into all six
 * paints.
 */
package uts.chui.customtabbar

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import kotlin.math.max

internal class ChuiFrostedTabBarDrawable(
	private val backgroundColor: Int,
	private val realBlurEnabled: Boolean
) : Drawable() {
	private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val frostPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val depthPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val specularPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val outerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
	}
	private val innerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
	}

	override fun draw(canvas: Canvas) {
		if (bounds.isEmpty) {
			return
		}

		val rect = RectF(bounds)
		// Using half the inset height as the corner radius makes both ends semicircles.
		rect.inset(1f, 1f)
		val radius = rect.height() / 2f
		val srgbR = Color.red(backgroundColor)
		val srgbG = Color.green(backgroundColor)
		val srgbB = Color.blue(backgroundColor)
		// Mixes only 12% of the configured colour into a fixed near-white: a channel of 0 against
		// 243 gives 0 * 0.12 + 243 * 0.88 = 213.84, truncated to 213.
		fun blend(channel: Int, neutral: Int, weight: Float): Int {
			return (channel * weight + neutral * (1f - weight)).toInt().coerceIn(0, 255)
		}
		val r = blend(srgbR, 243, 0.12f)
		val g = blend(srgbG, 246, 0.12f)
		val b = blend(srgbB, 250, 0.12f)

		basePaint.shader = LinearGradient(
			rect.left,
			rect.top,
			rect.left,
			rect.bottom,
			intArrayOf(
				Color.argb(if (realBlurEnabled) 94 else 238, 255, 255, 255),
				Color.argb(if (realBlurEnabled) 66 else 228, r, g, b),
				Color.argb(if (realBlurEnabled) 52 else 220, r, g, b),
				Color.argb(if (realBlurEnabled) 78 else 232, r, g, b)
			),
			floatArrayOf(0f, 0.22f, 0.68f, 1f),
			Shader.TileMode.CLAMP
		)
		canvas.drawRoundRect(rect, radius, radius, basePaint)

		frostPaint.shader = LinearGradient(
			rect.left,
			rect.top,
			rect.left,
			rect.bottom,
			intArrayOf(
				Color.argb(if (realBlurEnabled) 48 else 38, 255, 255, 255),
				Color.argb(if (realBlurEnabled) 20 else 18, 255, 255, 255),
				Color.argb(0, 255, 255, 255),
				Color.argb(if (realBlurEnabled) 26 else 22, 255, 255, 255)
			),
			floatArrayOf(0f, 0.2f, 0.7f, 1f),
			Shader.TileMode.CLAMP
		)
		canvas.drawRoundRect(rect, radius, radius, frostPaint)

		// CLAMP repeats the first, fully transparent colour above depthStart, so only the lower
		// 42% of the pill is darkened.
		val depthStart = rect.top + rect.height() * 0.58f
		depthPaint.shader = LinearGradient(
			rect.left,
			depthStart,
			rect.left,
			rect.bottom,
			intArrayOf(
				Color.argb(0, 30, 38, 48),
				Color.argb(4, 30, 38, 48),
				Color.argb(14, 30, 38, 48)
			),
			floatArrayOf(0f, 0.48f, 1f),
			Shader.TileMode.CLAMP
		)
		canvas.drawRoundRect(rect, radius, radius, depthPaint)

		val specularBottom = rect.top + rect.height() * 0.32f
		specularPaint.shader = LinearGradient(
			rect.left,
			rect.top,
			rect.left,
			specularBottom,
			intArrayOf(
				Color.argb(102, 255, 255, 255),
				Color.argb(38, 255, 255, 255),
				Color.argb(8, 255, 255, 255),
				Color.argb(0, 255, 255, 255)
			),
			floatArrayOf(0f, 0.28f, 0.72f, 1f),
			Shader.TileMode.CLAMP
		)
		// save and restore confine the clip to this highlight pass, so the border strokes drawn
		// afterwards are not cut off.
		canvas.save()
		canvas.clipRect(rect.left, rect.top, rect.right, specularBottom)
		canvas.drawRoundRect(rect, radius, radius, specularPaint)
		canvas.restore()

		// Stroke widths grow with height but never drop below one pixel. At 100 px height the
		// outer stroke is 1.4 and the inner stroke is max(1, 0.8) = 1.
		val outerStroke = max(1f, rect.height() * 0.014f)
		outerBorderPaint.strokeWidth = outerStroke
		outerBorderPaint.color = Color.argb(
			if (realBlurEnabled) 154 else 188,
			255,
			255,
			255
		)
		val outerRect = RectF(rect)
		// A stroke is centred on its path, so insetting by half the stroke width keeps the whole
		// outer border inside rect.
		outerRect.inset(outerStroke / 2f, outerStroke / 2f)
		canvas.drawRoundRect(outerRect, radius - outerStroke / 2f, radius - outerStroke / 2f, outerBorderPaint)

		val innerStroke = max(1f, rect.height() * 0.008f)
		innerBorderPaint.strokeWidth = innerStroke
		innerBorderPaint.color = Color.argb(
			if (realBlurEnabled) 24 else 34,
			92,
			108,
			128
		)
		// The hairline sits just inside the outer border: with the strokes above, innerInset is
		// 1.4 + 0.5 = 1.9. Its radius is floored at zero for very short bounds.
		val innerInset = outerStroke + innerStroke / 2f
		val innerRect = RectF(rect)
		innerRect.inset(innerInset, innerInset)
		val innerRadius = max(0f, radius - innerInset)
		canvas.drawRoundRect(innerRect, innerRadius, innerRadius, innerBorderPaint)
	}

	override fun setAlpha(alpha: Int) {
		basePaint.alpha = alpha
		frostPaint.alpha = alpha
		depthPaint.alpha = alpha
		specularPaint.alpha = alpha
		outerBorderPaint.alpha = alpha
		innerBorderPaint.alpha = alpha
		invalidateSelf()
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		basePaint.colorFilter = colorFilter
		frostPaint.colorFilter = colorFilter
		depthPaint.colorFilter = colorFilter
		specularPaint.colorFilter = colorFilter
		outerBorderPaint.colorFilter = colorFilter
		innerBorderPaint.colorFilter = colorFilter
		invalidateSelf()
	}

	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
