/*
 * Paints a translucent glass pill with a thin white outline and a rainbow arc along its upper
 * edge. Both gradient shaders are rebuilt from the current bounds on every draw.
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

internal class ChuiWaterDropDrawable : Drawable() {
	private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = 1.5f
		color = Color.argb(225, 255, 255, 255)
	}
	private val rainbowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = 2.2f
		strokeCap = Paint.Cap.ROUND
	}

	override fun draw(canvas: Canvas) {
		val rect = RectF(bounds)
		// Insetting by 1.5 keeps the centred border stroke (half width 0.75) and the arc stroke
		// (half width 1.1) inside the bounds.
		rect.inset(1.5f, 1.5f)
		val radius = rect.height() / 2f
		fillPaint.shader = LinearGradient(
			rect.left,
			rect.top,
			rect.right,
			rect.bottom,
			intArrayOf(
				Color.argb(70, 255, 255, 255),
				Color.argb(12, 255, 255, 255),
				Color.argb(38, 255, 255, 255)
			),
			floatArrayOf(0f, 0.52f, 1f),
			Shader.TileMode.CLAMP
		)
		canvas.drawRoundRect(rect, radius, radius, fillPaint)
		canvas.drawRoundRect(rect, radius, radius, borderPaint)

		// Null positions spread the six colours evenly across the width, and the last colour
		// repeats the first so both ends match.
		rainbowPaint.shader = LinearGradient(
			rect.left,
			0f,
			rect.right,
			0f,
			intArrayOf(
				Color.argb(190, 80, 225, 255),
				Color.argb(175, 90, 235, 150),
				Color.argb(215, 255, 225, 85),
				Color.argb(195, 255, 90, 175),
				Color.argb(170, 145, 105, 255),
				Color.argb(185, 80, 225, 255)
			),
			null,
			Shader.TileMode.CLAMP
		)
		// Angles run clockwise from three o'clock, so the sweep from 198 to 342 degrees is centred
		// on the top (270) of the oval inscribed in rect.
		canvas.drawArc(rect, 198f, 144f, false, rainbowPaint)
	}

	override fun setAlpha(alpha: Int) {
		fillPaint.alpha = alpha
		borderPaint.alpha = alpha
		rainbowPaint.alpha = alpha
		invalidateSelf()
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		fillPaint.colorFilter = colorFilter
		borderPaint.colorFilter = colorFilter
		rainbowPaint.colorFilter = colorFilter
		invalidateSelf()
	}

	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
