/*
 * Clips child drawing to a rounded rectangle and logs touch events with a source label. The clip
 * path is rebuilt whenever the size or radius changes, and drawChild applies it only when both are
 * positive. Every touch event reaching this layout is intercepted.
 */
package uts.sdk.modules.txLivePlayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
internal class TxLiveTouchFrameLayout(context: Context, private val source: String) : FrameLayout(context) {
	private val clipPath = Path()
	private val clipRect = RectF()
	/**
	 * Clamped to zero or more; zero turns clipping off.
	 */
	private var cornerRadius: Float = 0f

	fun setCornerRadius(radius: Float) {
		cornerRadius = radius.coerceAtLeast(0f)
		// Uses the current size, so before layout the path stays empty until onSizeChanged
		// rebuilds it.
		updateClipPath(width, height)
		invalidate()
	}

	override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
		super.onSizeChanged(width, height, oldWidth, oldHeight)
		updateClipPath(width, height)
	}

	override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
		// With no radius or size the path is empty, so drawing goes through unclipped.
		if (cornerRadius <= 0f || width <= 0 || height <= 0) {
			return super.drawChild(canvas, child, drawingTime)
		}
		// Saving and restoring keeps the clip on this child's drawing only, not on siblings or
		// later drawing.
		val checkpoint = canvas.save()
		canvas.clipPath(clipPath)
		val result = super.drawChild(canvas, child, drawingTime)
		canvas.restoreToCount(checkpoint)
		return result
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		// Only these four actions are logged; other actions, such as extra pointers, map to an
		// empty string.
		val actionType = when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> "start"
			MotionEvent.ACTION_MOVE -> "move"
			MotionEvent.ACTION_UP -> "end"
			MotionEvent.ACTION_CANCEL -> "cancel"
			else -> ""
		}
		if (actionType.isNotEmpty()) {
			Log.d(TX_LIVE_LOG_TAG, "TX_LIVE_NATIVE_DISPATCH_TOUCH source=" + this.source + ",type=" + actionType + ",x=" + event.rawX + ",y=" + event.rawY)
		}
		return super.dispatchTouchEvent(event)
	}

	// Always intercepts, so touches are handled by this layout rather than its children.
	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		val actionType = when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> "start"
			MotionEvent.ACTION_MOVE -> "move"
			MotionEvent.ACTION_UP -> "end"
			MotionEvent.ACTION_CANCEL -> "cancel"
			else -> ""
		}
		if (actionType.isNotEmpty()) {
			Log.d(TX_LIVE_LOG_TAG, "TX_LIVE_NATIVE_INTERCEPT_TOUCH source=" + this.source + ",type=" + actionType + ",x=" + event.rawX + ",y=" + event.rawY)
		}
		return true
	}

	private fun updateClipPath(targetWidth: Int, targetHeight: Int) {
		// Resetting first leaves the path empty when the early return below is taken.
		clipPath.reset()
		if (cornerRadius <= 0f || targetWidth <= 0 || targetHeight <= 0) {
			return
		}
		clipRect.set(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat())
		// For example, 200x100 with radius 16 gives a full-size rectangle with 16-pixel rounded
		// corners.
		clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
	}
}
