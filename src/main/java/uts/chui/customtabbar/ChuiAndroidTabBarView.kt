/*
 * Builds a floating native tab bar whose row of tab items sits inside a blur container, falling
 * back to a plain container with a frosted drawable when the blur library cannot be loaded or
 * bound. The constructor builds the view tree, and onLayout later splits the width into equal item
 * slots and places a water-drop indicator inside one slot. Taps go to the click listener, which
 * calls setActive and onSelect; when liquid selection is on, a press held for 280 ms becomes an
 * indicator drag that commits its tab on release. Blur binding is done by reflection after the
 * view is attached, with up to three timed retries, and its progress is kept in the blur* fields
 * read by getBlurDiagnosticJson.
 */
package uts.chui.customtabbar

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import io.dcloud.uts.UTSAndroid

import java.lang.reflect.InvocationTargetException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class ChuiAndroidTabBarView(
	private val config: ChuiAndroidTabConfig,
	current: Int,
	private val rpxScale: Float,
	private val onSelect: (index: Int) -> Unit
) : FrameLayout(UTSAndroid.uniActivity!!) {
	// Initialized before blurView: createBlurContainer() updates these while the container is built.
	@Volatile private var blurState = "checking"
	@Volatile private var blurReason = "正在检查 BlurView 依赖"
	@Volatile private var blurErrorType = ""
	@Volatile private var blurErrorMessage = ""
	/**
	 * Either a reflected BlurView or a transparent FrameLayout; later code checks its class name
	 * to tell which one it got.
	 */
	private val blurView = createBlurContainer()
	private val glassOverlay = View(context)
	private val indicator = View(context)
	private val controls = mutableListOf<ChuiAndroidTabItemView>()
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * config.items must not be empty, because with no items the range 0..-1 makes coerceIn throw.
	 */
	private var selectedIndex = current.coerceIn(0, config.items.lastIndex)
	/**
	 * The tab the indicator was last moved to; onLayout puts the indicator back there whenever it
	 * is not being dragged.
	 */
	private var interactionIndex = selectedIndex
	private var indicatorVisible = false
	private var indicatorMoveAnimator: AnimatorSet? = null
	private var enablesLiquidSelection = false
	private var touchActive = false
	private var isDraggingIndicator = false
	private var dragHasMoved = false
	private var dragPreviewIndex = selectedIndex
	private var pendingDragRunnable: Runnable? = null
	private var dragStartX = 0f
	private var lastTouchX = 0f
	/**
	 * An elapsedRealtime deadline; clicks that arrive before it are ignored, so the release that
	 * ends a drag does not also count as a tap.
	 */
	private var suppressClickUntil = 0L
	private var blurFacade: Any? = null
	private var blurRoot: ViewGroup? = null
	private var blurSetupAttempts = 0
	private var blurSetupPosted = false
	private var released = false
	@Volatile private var realBlurEnabled = false
	private val hideIndicatorRunnable = Runnable { hideTransientIndicator() }

	init {
		// Clipping is off so children may draw past their bounds, while blurView below clips to
		// the rounded outline.
		clipChildren = false
		clipToPadding = false
		background = null
		outlineProvider = object : ViewOutlineProvider() {
			override fun getOutline(view: View, outline: Outline) {
				val radius = rpx(config.cornerRadiusRpx).toFloat()
				outline.setRoundRect(0, 0, view.width, view.height, radius)
			}
		}
		// The bar and its blur child share one rounded-rect outline, so the shadow and the blurred
		// content have the same corner radius.
		blurView.outlineProvider = outlineProvider
		blurView.clipToOutline = true
		blurView.clipChildren = false
		blurView.clipToPadding = false
		addView(blurView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
		glassOverlay.background = ChuiFrostedTabBarDrawable(config.backgroundColor, false)
		glassOverlay.isClickable = false
		glassOverlay.isFocusable = false
		blurView.addView(glassOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
		elevation = dp(8f).toFloat()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			outlineSpotShadowColor = Color.argb(52, 90, 100, 115)
			outlineAmbientShadowColor = Color.argb(70, 90, 100, 115)
		}
		// The indicator is added before the tab items and stays at elevation 0 while the items sit
		// at 9dp, so it draws beneath the tab content.
		indicator.background = ChuiWaterDropDrawable()
		indicator.elevation = 0f
		indicator.alpha = 0f
		indicator.visibility = View.INVISIBLE
		blurView.addView(indicator)
		config.items.forEachIndexed { index, item ->
			val groupCenterOffset = if (config.items.size == 4) (((config.items.size - 1) / 2f) - index) * rpx(14f).toFloat() else 0f
			val control = ChuiAndroidTabItemView(config, item, index, rpxScale, groupCenterOffset)
			control.elevation = dp(9f).toFloat()
			control.setOnTouchListener { _, event ->
				if (!enablesLiquidSelection) return@setOnTouchListener false
				// Converts the control's local x into bar coordinates, because both the controls
				// and the indicator are children of blurView, which fills the bar from 0,0.
				lastTouchX = control.left.toFloat() + event.x
				when (event.actionMasked) {
					MotionEvent.ACTION_DOWN -> {
						touchActive = true
						showTransientIndicator(index, true)
						// A long press turns into an indicator drag after 280 ms, but only if the
						// finger is still down when that timer fires.
						scheduleDragStart(index)
						false
					}
					MotionEvent.ACTION_MOVE -> {
						if (isDraggingIndicator) updateDragIndicator(lastTouchX)
						false
					}
					MotionEvent.ACTION_UP -> {
						touchActive = false
						cancelPendingDrag()
						if (isDraggingIndicator) {
							updateDragIndicator(lastTouchX)
							// Returning true consumes the UP so the control performs no click, and
							// finishIndicatorDrag also sets a short click-suppression window.
							finishIndicatorDrag(false)
							true
						} else {
							scheduleIndicatorHide(320L)
							false
						}
					}
					MotionEvent.ACTION_CANCEL -> {
						touchActive = false
						cancelPendingDrag()
						if (isDraggingIndicator) {
							finishIndicatorDrag(true)
							true
						} else {
							scheduleIndicatorHide(80L)
							false
						}
					}
					else -> false
				}
			}
			control.setOnClickListener {
				// Repeated taps on the current tab, and taps right after a drag, are dropped
				// before they reach onSelect.
				if (SystemClock.elapsedRealtime() < suppressClickUntil) return@setOnClickListener
				if (index == selectedIndex) return@setOnClickListener
				if (enablesLiquidSelection) showTransientIndicator(index, animated = true)
				setActive(index)
				control.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
				// The host callback runs only after the visual selection has changed and haptic
				// feedback has fired.
				onSelect(index)
				if (enablesLiquidSelection) scheduleIndicatorHide(320L)
			}
			controls.add(control)
			blurView.addView(control)
		}
		updateSelection()
		scheduleBlurSetup()
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		blurView.layout(0, 0, width, height)
		glassOverlay.layout(0, 0, width, height)
		// Integer division leaves any leftover pixels on the right: at width 1000 with three items
		// each slot is 333 px, and the last one ends at 999.
		val itemWidth = width / controls.size.coerceAtLeast(1)
		controls.forEachIndexed { index, control ->
			control.layout(index * itemWidth, 0, (index + 1) * itemWidth, height)
		}
		// While a drag is running, updateDragIndicator places the indicator directly, so a layout
		// pass must not snap it back to a slot.
		if (!isDraggingIndicator) {
			val frame = indicatorFrame(interactionIndex, itemWidth)
			indicator.layout(frame[0], frame[1], frame[2], frame[3])
		}
	}

	fun setActive(index: Int) {
		if (index in controls.indices) {
			selectedIndex = index
			updateSelection()
		}
	}

	/**
	 * Hiding stops blur rendering. Showing turns blur back on if it was bound, or otherwise starts
	 * a new setup attempt, which scheduleBlurSetup ignores for the fallback container.
	 */
	fun setTabBarHidden(hidden: Boolean) {
		if (hidden) {
			setBlurRuntimeEnabled(false)
			visibility = View.GONE
		} else {
			visibility = View.VISIBLE
			if (realBlurEnabled) {
				setBlurRuntimeEnabled(true)
			} else {
				scheduleBlurSetup()
			}
		}
	}

	/**
	 * Removes every pending handler callback and stops running indicator animations; the released
	 * flag makes queued blur-setup runnables return at once.
	 */
	fun release() {
		handler.removeCallbacksAndMessages(null)
		indicatorMoveAnimator?.cancel()
		indicator.animate().cancel()
		setBlurRuntimeEnabled(false)
		released = true
		realBlurEnabled = false
		blurState = "released"
		blurReason = "TabBar 原生视图已释放"
	}

	fun getBlurDiagnosticJson(): String {
		// blurRoot is read once so the class name and attachment flag below describe the same
		// root.
		val root = blurRoot
		return ChuiAndroidBlurDiagnostic(
			blurState,
			realBlurEnabled,
			blurReason,
			root?.javaClass?.name.orEmpty(),
			blurView.javaClass.name,
			root?.isAttachedToWindow ?: false,
			blurView.isAttachedToWindow,
			blurView.isHardwareAccelerated,
			blurErrorType,
			blurErrorMessage
		).toJson()
	}

	private fun updateSelection() {
		controls.forEachIndexed { index, control -> control.applySelected(index == selectedIndex) }
	}

	/**
	 * Shows the drop over the given tab, sliding it there from its current spot, or from the
	 * selected tab if it was hidden.
	 */
	private fun showTransientIndicator(index: Int, animated: Boolean) {
		if (index !in controls.indices) return
		handler.removeCallbacks(hideIndicatorRunnable)
		interactionIndex = index
		// Before the first layout the width is 0 and no slot can be computed, so the call is
		// re-posted until layout has run.
		if (width == 0) {
			post { showTransientIndicator(index, animated) }
			return
		}
		val itemWidth = width / controls.size
		val startLeft = if (indicatorVisible) {
			indicator.left
		} else {
			// A hidden indicator first snaps to the selected tab, so the slide starts from the
			// current selection instead of from wherever it was last left.
			val selectedFrame = indicatorFrame(selectedIndex, itemWidth)
			indicator.layout(selectedFrame[0], selectedFrame[1], selectedFrame[2], selectedFrame[3])
			indicator.translationX = 0f
			indicator.scaleX = 1f
			indicator.scaleY = 1f
			indicator.alpha = 1f
			indicator.visibility = View.VISIBLE
			selectedFrame[0]
		}
		val frame = indicatorFrame(index, itemWidth)
		indicator.layout(frame[0], frame[1], frame[2], frame[3])
		indicator.visibility = View.VISIBLE
		indicator.animate().cancel()
		indicatorMoveAnimator?.cancel()
		// The view is laid out at its target and offset back by translation. With 250 px slots and
		// a 10 px inset, going from tab 0 to tab 2 starts at translationX -500 and animates to 0.
		if (animated && startLeft != frame[0]) {
			animateIndicatorMotion((startLeft - frame[0]).toFloat())
		} else {
			indicator.translationX = 0f
			indicator.scaleX = 1f
			indicator.scaleY = 1f
			indicator.alpha = 1f
		}
		indicatorVisible = true
	}

	private fun animateIndicatorMotion(startTranslationX: Float) {
		// Longer moves stretch more and last longer: at width 1000 a 500 px move gives progress
		// 0.5, a peak scaleX of 1.14 and a 360 ms duration.
		val distanceProgress = (abs(startTranslationX) / max(width, 1).toFloat()).coerceIn(0f, 1f)
		indicator.translationX = startTranslationX
		val slide = ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, startTranslationX, 0f)
		val reveal = ObjectAnimator.ofFloat(indicator, View.ALPHA, indicator.alpha, 1f)
		val deform = ObjectAnimator.ofPropertyValuesHolder(
			indicator,
			PropertyValuesHolder.ofKeyframe(
				"scaleX",
				Keyframe.ofFloat(0f, 1f),
				Keyframe.ofFloat(0.42f, 1.08f + (0.12f * distanceProgress)),
				Keyframe.ofFloat(1f, 1f)
			),
			PropertyValuesHolder.ofKeyframe(
				"scaleY",
				Keyframe.ofFloat(0f, 1f),
				Keyframe.ofFloat(0.42f, 0.95f),
				Keyframe.ofFloat(1f, 1f)
			)
		)
		indicatorMoveAnimator = AnimatorSet().apply {
			duration = (300L + (120L * distanceProgress)).toLong()
			interpolator = DecelerateInterpolator(1.7f)
			playTogether(slide, reveal, deform)
			start()
		}
	}

	/**
	 * Only one hide can be pending; each call moves the deadline rather than adding another hide.
	 */
	private fun scheduleIndicatorHide(delayMs: Long) {
		handler.removeCallbacks(hideIndicatorRunnable)
		handler.postDelayed(hideIndicatorRunnable, delayMs)
	}

	private fun hideTransientIndicator() {
		// Clearing the flag first means a later showTransientIndicator snaps back to the selected
		// tab before sliding.
		if (!indicatorVisible) return
		indicatorVisible = false
		indicatorMoveAnimator?.cancel()
		indicatorMoveAnimator = null
		indicator.animate().cancel()
		indicator.animate()
			.alpha(0f)
			.setDuration(180L)
			.withEndAction {
				// Reset after the 180 ms fade so the next show starts from an untranslated view.
				indicator.visibility = View.INVISIBLE
				indicator.translationX = 0f
			}
			.start()
	}

	/**
	 * Shows the drop at the pressed tab, then slides it to centre under the finger's current x.
	 */
	private fun beginIndicatorDrag(index: Int, touchX: Float) {
		showTransientIndicator(index, animated = true)
		isDraggingIndicator = true
		dragHasMoved = false
		dragPreviewIndex = index
		dragStartX = touchX
		animateIndicatorToTouch(touchX)
	}

	private fun animateIndicatorToTouch(touchX: Float) {
		// The indicator has no size until it has been laid out, so there is nothing to centre yet.
		if (indicator.width <= 0) return
		// The visible left edge includes any running translation, so the new slide starts where
		// the drop is drawn now.
		val startLeft = indicator.left + indicator.translationX
		val halfIndicatorWidth = indicator.width / 2f
		val targetCenterX = touchX.coerceIn(halfIndicatorWidth, width - halfIndicatorWidth)
		val targetLeft = (targetCenterX - halfIndicatorWidth).toInt()
		indicatorMoveAnimator?.cancel()
		indicator.layout(targetLeft, indicator.top, targetLeft + indicator.width, indicator.bottom)
		animateIndicatorMotion(startLeft - targetLeft.toFloat())
	}

	private fun scheduleDragStart(index: Int) {
		cancelPendingDrag()
		// The runnable clears its own slot first, and it checks touchActive because an UP or
		// CANCEL may have come in during the delay.
		val runnable = Runnable {
			pendingDragRunnable = null
			if (touchActive && !isDraggingIndicator && index in controls.indices) beginIndicatorDrag(index, lastTouchX)
		}
		pendingDragRunnable = runnable
		handler.postDelayed(runnable, 280L)
	}

	private fun cancelPendingDrag() {
		pendingDragRunnable?.let { handler.removeCallbacks(it) }
		pendingDragRunnable = null
	}

	private fun updateDragIndicator(touchX: Float) {
		// During a drag every running animation is cancelled and the drop follows the finger
		// directly, clamped so that it stays fully inside the bar.
		if (!isDraggingIndicator || controls.isEmpty()) return
		handler.removeCallbacks(hideIndicatorRunnable)
		indicatorMoveAnimator?.cancel()
		indicatorMoveAnimator = null
		indicator.animate().cancel()
		indicator.translationX = 0f
		indicator.scaleX = 1f
		indicator.scaleY = 1f
		val halfIndicatorWidth = indicator.width / 2f
		val targetCenterX = touchX.coerceIn(halfIndicatorWidth, width - halfIndicatorWidth)
		val targetLeft = (targetCenterX - halfIndicatorWidth).toInt()
		indicator.layout(targetLeft, indicator.top, targetLeft + indicator.width, indicator.bottom)
		// Movement counts only past rpx(10) from the drag start, so a long press with no movement
		// does not change tabs.
		if (abs(touchX - dragStartX) > rpx(10f)) dragHasMoved = true
		// Maps the drop's centre to a slot: with width 1000 and four items the slots are 250 px
		// wide, so a centre at 620 previews index 2.
		dragPreviewIndex = (targetCenterX / max(width / controls.size.coerceAtLeast(1), 1)).toInt().coerceIn(0, controls.lastIndex)
	}

	private fun finishIndicatorDrag(cancelled: Boolean) {
		if (!isDraggingIndicator) return
		isDraggingIndicator = false
		// The 350 ms window covers the click the platform may still deliver for this gesture.
		suppressClickUntil = SystemClock.elapsedRealtime() + 350
		val targetIndex = dragPreviewIndex
		// A cancelled drag, one that never moved, or one that ends on the current tab restores the
		// current selection and hides the drop quickly without calling onSelect.
		if (cancelled || !dragHasMoved || targetIndex == selectedIndex) {
			updateSelection()
			scheduleIndicatorHide(100L)
		} else {
			showTransientIndicator(targetIndex, animated = true)
			setActive(targetIndex)
			onSelect(targetIndex)
			scheduleIndicatorHide(320L)
		}
		dragHasMoved = false
	}

	private fun indicatorFrame(index: Int, itemWidth: Int): IntArray {
		val horizontalInset = rpx(config.indicatorInsetRpx)
		// Height is capped at the bar height plus rpx(16); top centres it vertically, so a taller
		// drop gets a negative top. For example, a 100 px bar and an 80 px drop give top 10.
		val indicatorHeight = min(rpx(config.indicatorHeightRpx), height + rpx(16f))
		val top = (height - indicatorHeight) / 2
		val left = index * itemWidth + horizontalInset
		val right = (index + 1) * itemWidth - horizontalInset
		return intArrayOf(left, top, right, top + indicatorHeight)
	}

	/**
	 * Runs during field initialisation. Loading the facade class as well sends a half-present
	 * library to the fallback here rather than failing later during setup.
	 */
	private fun createBlurContainer(): ViewGroup {
		return try {
			val blurClass = loadBlurClass(BLUR_VIEW_CLASS_NAME)
			loadBlurClass(BLUR_VIEW_FACADE_CLASS_NAME)
			val blurView = blurClass.getConstructor(Context::class.java).newInstance(context) as? ViewGroup
				?: throw IllegalStateException("$BLUR_VIEW_CLASS_NAME is not a ViewGroup")
			updateBlurState("dependency_loaded", false, "BlurView 2.0.6 依赖已加载，等待绑定采样根节点")
			Log.i(LOG_TAG, "BlurView dependency loaded by ${blurClass.classLoader?.javaClass?.name}")
			blurView
		} catch (error: Throwable) {
			val unwrappedError = unwrapBlurError(error)
			// A missing library and a failed construction are told apart only in the state and
			// reason strings; both end with the transparent fallback container.
			val dependencyMissing = unwrappedError is ClassNotFoundException || unwrappedError is NoClassDefFoundError
			updateBlurState(
				if (dependencyMissing) "dependency_missing" else "setup_failed",
				false,
				if (dependencyMissing) "当前基座中找不到 BlurView 2.0.6" else "BlurView 原生视图创建失败",
				unwrappedError
			)
			Log.e(LOG_TAG, "$blurReason; using frosted fallback", unwrappedError)
			createBlurFallback()
		}
	}

	private fun scheduleBlurSetup(delayMs: Long = 0L) {
		// Skips the setup when it has already bound, a run is already queued, the view has been
		// released, or the container is the fallback.
		if (released || realBlurEnabled || blurSetupPosted || blurView.javaClass.name != BLUR_VIEW_CLASS_NAME) return
		blurSetupPosted = true
		val runnable = Runnable {
			blurSetupPosted = false
			if (released) return@Runnable
			val activity = UTSAndroid.uniActivity
			val root = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
			configureBlurView(activity, root)
		}
		// View.post queues the runnable until the view is attached, so setup runs no earlier than
		// attachment.
		if (delayMs > 0) postDelayed(runnable, delayMs) else post(runnable)
	}

	private fun configureBlurView(activity: Activity?, root: ViewGroup?) {
		if (blurView.javaClass.name != BLUR_VIEW_CLASS_NAME) {
			applyBlurFallback()
			return
		}
		if (activity == null || root == null) {
			if (!retryBlurSetup("暂时无法取得 Activity 或 android.R.id.content")) {
				updateBlurState("root_unavailable", false, "无法取得 Activity 或 android.R.id.content")
				Log.w(LOG_TAG, "$blurReason; using frosted fallback")
				applyBlurFallback()
			}
			return
		}
		blurRoot = root
		// Both views must be in a window before binding, so this waits through the limited retries
		// instead of failing at once.
		if (!root.isAttachedToWindow || !blurView.isAttachedToWindow) {
			if (!retryBlurSetup("BlurView 或采样根节点尚未连接到 Window")) {
				updateBlurState("setup_failed", false, "BlurView 或采样根节点尚未连接到 Window")
				Log.w(LOG_TAG, "$blurReason; using frosted fallback")
				applyBlurFallback()
			}
			return
		}
		// Hardware acceleration is not retried, because it will not change between attempts.
		if (!root.isHardwareAccelerated || !blurView.isHardwareAccelerated) {
			updateBlurState("not_hardware_accelerated", false, "BlurView 需要硬件加速的 Window")
			Log.w(LOG_TAG, "$blurReason; using frosted fallback")
			applyBlurFallback()
			return
		}
		runCatching {
			val blurClass = loadBlurClass(BLUR_VIEW_CLASS_NAME)
			val facadeClass = loadBlurClass(BLUR_VIEW_FACADE_CLASS_NAME)
			// setupWith is expected to return the facade object, which receives the remaining
			// settings.
			val created = blurClass.getMethod("setupWith", ViewGroup::class.java).invoke(blurView, root)
				?: throw IllegalStateException("BlurView.setupWith returned null")
			if (!facadeClass.isInstance(created)) {
				throw IllegalStateException("BlurView.setupWith returned ${created.javaClass.name}")
			}
			// Uses the decor background if there is one, then the content root's background, then
			// a light solid colour.
			val frameClearDrawable = activity.window.decorView.background
				?: root.background
				?: ColorDrawable(Color.rgb(247, 248, 250))
			facadeClass.getMethod("setFrameClearDrawable", Drawable::class.java).invoke(created, frameClearDrawable)
			facadeClass.getMethod("setBlurRadius", Float::class.javaPrimitiveType).invoke(created, BLUR_RADIUS)
			facadeClass.getMethod("setOverlayColor", Int::class.javaPrimitiveType).invoke(created, Color.argb(BLUR_OVERLAY_ALPHA, 255, 255, 255))
			// Blur starts on only if the bar is visible now; setTabBarHidden toggles it later.
			facadeClass.getMethod("setBlurEnabled", Boolean::class.javaPrimitiveType).invoke(created, visibility == View.VISIBLE)
			created
		}.onSuccess { created ->
			blurFacade = created
			realBlurEnabled = true
			blurView.setBackgroundColor(Color.TRANSPARENT)
			applyGlassPresentation(hasRealBlur = true)
			updateBlurState("active", true, "BlurView 2.0.6 已绑定 android.R.id.content")
			Log.i(LOG_TAG, "Android BlurView background enabled: ${getBlurDiagnosticJson()}")
		}.onFailure { error ->
			val unwrappedError = unwrapBlurError(error)
			updateBlurState("setup_failed", false, "BlurView.setupWith 或参数配置失败", unwrappedError)
			Log.e(LOG_TAG, "$blurReason; using frosted fallback", unwrappedError)
			applyBlurFallback()
		}
	}

	/**
	 * Does nothing until a facade has been bound; a failed reflective call is only logged.
	 */
	private fun setBlurRuntimeEnabled(enabled: Boolean) {
		val facade = blurFacade ?: return
		runCatching {
			loadBlurClass(BLUR_VIEW_FACADE_CLASS_NAME)
				.getMethod("setBlurEnabled", Boolean::class.javaPrimitiveType)
				.invoke(facade, enabled)
		}.onFailure { error ->
			Log.w(LOG_TAG, "Unable to set BlurView enabled=$enabled", unwrapBlurError(error))
		}
	}

	/**
	 * The count is shared by all retry reasons and is never reset, so delays grow to 24, 48 and 72
	 * ms and a fourth request returns false.
	 */
	private fun retryBlurSetup(reason: String): Boolean {
		if (blurSetupAttempts >= MAX_BLUR_SETUP_ATTEMPTS || released) return false
		blurSetupAttempts += 1
		updateBlurState("checking", false, "$reason，准备第 $blurSetupAttempts 次重试")
		scheduleBlurSetup(delayMs = 24L * blurSetupAttempts)
		return true
	}

	private fun applyGlassPresentation(hasRealBlur: Boolean) {
		glassOverlay.background = ChuiFrostedTabBarDrawable(config.backgroundColor, realBlurEnabled = hasRealBlur)
		glassOverlay.invalidate()
	}

	private fun createBlurFallback(): FrameLayout {
		return FrameLayout(context).apply { setBackgroundColor(Color.TRANSPARENT) }
	}

	private fun applyBlurFallback() {
		// Blur is switched off on a reflected BlurView on a best-effort basis, and any failure is
		// ignored; the fallback FrameLayout needs no such call.
		if (blurView.javaClass.name == BLUR_VIEW_CLASS_NAME) {
			runCatching {
				loadBlurClass(BLUR_VIEW_CLASS_NAME)
					.getMethod("setBlurEnabled", Boolean::class.javaPrimitiveType)
					.invoke(blurView, false)
			}
		}
		blurFacade = null
		realBlurEnabled = false
		blurView.setBackgroundColor(Color.TRANSPARENT)
		applyGlassPresentation(hasRealBlur = false)
	}

	/**
	 * Tries each distinct non-null loader in turn: the view's context, this class's loader, then
	 * the thread's loader. Last of all it uses Class.forName, whose exception reaches the callers.
	 */
	private fun loadBlurClass(name: String): Class<*> {
		val loaders = mutableListOf<ClassLoader>()
		fun addLoader(loader: ClassLoader?) {
			if (loader != null && !loaders.contains(loader)) loaders.add(loader)
		}
		addLoader(context.classLoader)
		addLoader(ChuiAndroidTabBarView::class.java.classLoader)
		addLoader(Thread.currentThread().contextClassLoader)
		for (loader in loaders) {
			try {
				return Class.forName(name, true, loader)
			} catch (_: Throwable) {
				// Ignore and try the next class loader.
			}
		}
		return Class.forName(name)
	}

	private fun updateBlurState(state: String, realBlur: Boolean, reason: String, error: Throwable? = null) {
		val unwrappedError = error?.let { unwrapBlurError(it) }
		blurState = state
		// realBlurEnabled follows every state change, so only the active state reports true.
		realBlurEnabled = realBlur
		blurReason = reason
		blurErrorType = unwrappedError?.javaClass?.name.orEmpty()
		blurErrorMessage = unwrappedError?.message.orEmpty()
	}

	/**
	 * Reflective invoke wraps the callee's exception in InvocationTargetException, so the loop
	 * peels off every layer to reach the real cause.
	 */
	private fun unwrapBlurError(error: Throwable): Throwable {
		var current = error
		while (current is InvocationTargetException && current.targetException != null) {
			current = current.targetException
		}
		return current
	}

	/**
	 * Rounds half up for positive values: with a scale of 0.5, 15 rpx becomes 7.5, then 8.0 after
	 * adding 0.5, which gives 8.
	 */
	private fun rpx(value: Float): Int = (value * rpxScale + 0.5f).toInt()

	private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

	companion object {
		private const val LOG_TAG = "ChuiCustomTabBar"
		private const val BLUR_VIEW_CLASS_NAME = "eightbitlab.com.blurview.BlurView"
		private const val BLUR_VIEW_FACADE_CLASS_NAME = "eightbitlab.com.blurview.BlurViewFacade"
		private const val BLUR_RADIUS = 18f
		// Alpha of the white tint that BlurView draws over the blurred content.
		private const val BLUR_OVERLAY_ALPHA = 36
		// The limit on timed retries when the root is missing or the views are not yet attached.
		private const val MAX_BLUR_SETUP_ATTEMPTS = 3
	}
}
