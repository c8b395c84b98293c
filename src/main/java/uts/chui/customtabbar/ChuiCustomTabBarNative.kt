/*
 * Keeps a single native tab bar attached to the current activity's content view and runs every
 * change on the UI thread. show creates the bar, or re-shows and re-selects an existing one, and
 * passes tab changes to the registered callback. remove releases and detaches it. show, setActive,
 * setHidden and remove each bump a generation counter, so a delayed hideIfGenerationUnchanged call
 * only hides the bar if none of them ran in between.
 */
package uts.chui.customtabbar

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicInteger

import io.dcloud.uts.UTSAndroid

object ChuiCustomTabBarNative {
	@Volatile
	private var tabBarView: ChuiAndroidTabBarView? = null
	private var changeCallback: ((Number) -> Unit)? = null
	private val generation = AtomicInteger()

	fun setChangeCallback(callback: ((Number) -> Unit)?) {
		changeCallback = callback
	}

	fun show(configJson: String) {
		val activity = UTSAndroid.getUniActivity() ?: return
		// The counter goes up before the work is posted. A hide scheduled with an older generation
		// is therefore skipped, even if this UI-thread work has not run yet.
		generation.incrementAndGet()
		activity.runOnUiThread(fun() {
			val config = ChuiAndroidTabConfig.parse(configJson) ?: return
			val root = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
			// Screen width in pixels divided by 750 gives pixels per rpx: a 1080 px wide screen
			// yields 1.44.
			val rpxScale = activity.resources.displayMetrics.widthPixels / 750f
			var view = tabBarView
			// A bar left on another root, or detached from any root, is released and dropped so
			// that a fresh one is built for this root.
			if (view != null && view.parent !== root) {
				view.release()
				(view.parent as? ViewGroup)?.removeView(view)
				tabBarView = null
				view = null
			}
			// An existing bar on this root is only unhidden and re-selected. The rest of the new
			// config is not applied to it.
			if (view != null) {
				view.setTabBarHidden(false)
				view.setActive(config.current)
				return
			}
			view = ChuiAndroidTabBarView(config, config.current, rpxScale) { index ->
				changeCallback?.invoke(index)
			}
			val layoutParams = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				rpx(config.barHeightRpx, rpxScale),
				Gravity.BOTTOM
			).apply {
				leftMargin = rpx(config.horizontalMarginRpx, rpxScale)
				rightMargin = rpx(config.horizontalMarginRpx, rpxScale)
				bottomMargin = rpx(config.bottomOffsetRpx, rpxScale)
			}
			root.addView(view, layoutParams)
			tabBarView = view
		})
	}

	fun setActive(index: Number) {
		val activity = UTSAndroid.getUniActivity() ?: return
		generation.incrementAndGet()
		activity.runOnUiThread(fun() {
			tabBarView?.setActive(index.toInt())
		})
	}

	fun setHidden(hidden: Boolean) {
		val activity = UTSAndroid.getUniActivity() ?: return
		generation.incrementAndGet()
		activity.runOnUiThread(fun() {
			tabBarView?.setTabBarHidden(hidden)
		})
	}

	fun remove() {
		val activity = UTSAndroid.getUniActivity() ?: return
		generation.incrementAndGet()
		activity.runOnUiThread(fun() {
			tabBarView?.let { view ->
				view.release()
				(view.parent as? ViewGroup)?.removeView(view)
			}
			tabBarView = null
		})
	}

	fun getGeneration(): Number = generation.get()

	fun hideIfGenerationUnchanged(expectedGeneration: Number) {
		val activity = UTSAndroid.getUniActivity() ?: return
		activity.runOnUiThread(fun() {
			if (expectedGeneration.toInt() == generation.get()) {
				tabBarView?.setTabBarHidden(true)
			}
		})
	}

	fun getBlurStatus(): String {
		return tabBarView?.getBlurDiagnosticJson()
			?: ChuiAndroidBlurDiagnostic(
				"not_initialized",
				false,
				"TabBar 原生视图尚未创建",
				"",
				"",
				false,
				false,
				false,
				"",
				""
			).toJson()
	}

	private fun rpx(value: Float, rpxScale: Float): Int {
		return (value * rpxScale + 0.5f).toInt()
	}
}
