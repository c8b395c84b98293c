/*
 * Drives a live-stream player from the live2 SDK for a host view: it hands out a rounded render
 * container, sets the SDK licence, and starts, stops and tunes playback by reflection on the
 * player object. start moves to the main thread and blocks until it has a return code. Each
 * request must pass two gates before startPlayWithReadyLicense binds the player and calls
 * startLivePlay: the licence gate (prepareLicense, then the onLicenceLoaded callback or a 1200 ms
 * fallback timer) and the layout gate (up to 10 retries, 120 ms apart, until the TextureView has a
 * size). While a request waits it sits in the pending fields, and the first path that finds
 * pendingUrl non-empty clears it and starts it. start, stop and destroy bump
 * playbackRequestGeneration, and successful starts, stop and destroy bump healthCheckGeneration,
 * so queued events and health ticks from older requests are dropped.
 */
package uts.sdk.modules.txLivePlayer

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import com.tencent.live2.V2TXLivePlayer
import com.tencent.live2.V2TXLivePlayerObserver
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * 腾讯云直播原生播放器控制器。
 *
 * 负责播放器生命周期、License 初始化、直播地址播放和错误上报。
 */
class TxLivePlayerNative(
	private val context : Context,
	private val initialLicenseUrl : String,
	private val initialLicenseKey : String
) {
	companion object {
		private const val TAG = "TxLivePlayer"
		/**
		 * The layout wait allows 10 retries of 120 ms, about 1.2 s. After that the start goes
		 * ahead even if the view is still 0x0.
		 */
		private const val MAX_LAYOUT_WAIT_RETRY = 10
		private const val RENDER_LAYOUT_RETRY_DELAY_MS = 120L
		private const val LICENSE_FALLBACK_DELAY_MS = 1200L
		/**
		 * The first health check runs 2600 ms after a successful start, then again every 2200 ms
		 * while its generation still matches.
		 */
		private const val HEALTH_CHECK_DELAY_MS = 2600L
		private const val HEALTH_CHECK_INTERVAL_MS = 2200L
		/**
		 * These three values are stored in licenseState and returned by prepareLicense.
		 */
		private const val LICENSE_READY = 1
		private const val LICENSE_NOT_READY = 0
		private const val LICENSE_FAILED = -1
	}

	/**
	 * Event delivery, retries, timers and calls made from other threads are posted through this
	 * handler onto the main looper.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())
	// 渲染容器与兜底容器；实际画面由容器内的 TextureView 承载。
	private val renderContainer = TxLiveTouchFrameLayout(context, "container")
	/**
	 * getRenderView returns this black container when the TextureView cannot be created. It gets
	 * the same corner radius as the real container.
	 */
	private val fallbackView = TxLiveTouchFrameLayout(context, "fallback")
	/**
	 * Holds the TextureView inside renderContainer once ensureRenderView succeeds. destroy clears
	 * it, so the next call builds a fresh one.
	 */
	private var renderView : View? = null

	/**
	 * Typed as Any and driven through reflection. ensurePlayer creates it once and it is reused
	 * for every URL until destroy.
	 */
	private var player : Any? = null
	/**
	 * A non-null value means the licence observer proxy is installed, so installPremierObserver
	 * sets it at most once per instance.
	 */
	private var premierObserver : Any? = null
	/**
	 * Receives JSON strings on the main thread. The "type" is loading, playing, error or
	 * resolution.
	 */
	var onPlaybackEvent : ((String) -> Unit)? = null
	/**
	 * Each SDK callback builds a JSON event and hands it to emitPlaybackEvent, which drops stale
	 * events. The extraInfo bundles are not read.
	 */
	private val playbackObserver = object : V2TXLivePlayerObserver() {
		override fun onVideoLoading(player : V2TXLivePlayer, extraInfo : Bundle?) {
			emitPlaybackEvent(player, JSONObject()
				.put("type", "loading"))
		}

		override fun onVideoPlaying(player : V2TXLivePlayer, firstPlay : Boolean, extraInfo : Bundle?) {
			emitPlaybackEvent(player, JSONObject()
				.put("type", "playing")
				.put("firstPlay", firstPlay))
		}

		override fun onError(player : V2TXLivePlayer, code : Int, msg : String?, extraInfo : Bundle?) {
			emitPlaybackEvent(player, JSONObject()
				.put("type", "error")
				.put("code", code)
				.put("message", msg ?: ""))
		}

		override fun onVideoResolutionChanged(player : V2TXLivePlayer, width : Int, height : Int) {
			emitPlaybackEvent(player, JSONObject()
				.put("type", "resolution")
				.put("width", width)
				.put("height", height))
		}
	}
	/**
	 * Stamped onto every queued event. A queued event is delivered only if the counter has not
	 * moved by the time it runs.
	 */
	private var playbackRequestGeneration = 0
	/**
	 * True from a start until stop or destroy. No event or error is delivered while it is false.
	 */
	private var playbackRequested = false
	private var licenseState = LICENSE_NOT_READY
	/**
	 * Holds url + "\n" + key from the last licence set. A different pair restarts the licence
	 * flow, and the same pair reuses the known state.
	 */
	private var licenseSignature = ""
	/**
	 * A non-empty value means a start is waiting on the licence or the layout. Each consumer
	 * empties it before starting, so a buffered request starts at most once.
	 */
	private var pendingUrl = ""
	private var pendingMuted = false
	private var pendingObjectFit = "contain"
	/**
	 * Counts layout retries for the current request. It is reset when a start proceeds, and by
	 * stop and destroy.
	 */
	private var pendingStartRetryCount = 0
	/**
	 * Prevents a second fallback timer from being posted while one is marked as pending.
	 */
	private var licenseFallbackScheduled = false
	/**
	 * Holds the URL of the last start that passed both gates. While it is empty, SDK events and
	 * health ticks are ignored.
	 */
	private var activeUrl = ""
	private var activeMuted = false
	private var activeObjectFit = "contain"
	private var healthCheckGeneration = 0
	private var healthRetryCount = 0
	/**
	 * Stored in physical pixels (the logical radius multiplied by display density) and read by
	 * every outline provider when the outline is computed.
	 */
	private var cornerRadius = 0f
	/**
	 * Diagnostic state read only by getLastError.
	 */
	private var lastStartCode = -999
	private var lastError = ""
	private var lastCacheParamsCode = -999
	private var cacheParamsApplied = false
	// setCacheParams 使用的最小 / 最大缓存时间。
	private val lowLatencyMinCacheTime = 1.0f
	private val lowLatencyMaxCacheTime = 1.0f

	/**
	 * The generation is captured when the SDK calls back, and the checks run later on the main
	 * thread. Example: a callback for stream A arrives at generation 3, then start(B) raises it to
	 * 4 before the post runs, so A's event is dropped. The identity check also drops events from a
	 * player object that has since been replaced.
	 */
	private fun emitPlaybackEvent(player : V2TXLivePlayer, event : JSONObject) {
		// 回调可能来自非主线程；停止、切流或更换播放器后，过期的事件直接丢弃。
		val generation = playbackRequestGeneration
		mainHandler.post {
			if (!playbackRequested || generation != playbackRequestGeneration) {
				return@post
			}
			if (activeUrl.isEmpty()) {
				return@post
			}
			if (this.player !== player) {
				return@post
			}
			onPlaybackEvent?.invoke(event.toString())
		}
	}

	/**
	 * Unlike emitPlaybackEvent, this checks neither activeUrl nor the player. That lets validation
	 * errors raised before any player exists still reach the listener.
	 */
	private fun emitPlaybackError(code : Int, message : String) {
		// 停止播放或发起新请求后，不再上报过期的错误。
		val generation = playbackRequestGeneration
		val event = JSONObject()
			.put("type", "error")
			.put("code", code)
			.put("message", message)
			.toString()
		mainHandler.post {
			if (playbackRequested && generation == playbackRequestGeneration) {
				onPlaybackEvent?.invoke(event)
			}
		}
	}

	/**
	 * 获取腾讯云播放画面容器。
	 */
	fun getRenderView() : View {
		// Starts licence loading early with the constructor values. A later start with the same
		// pair then finds it already pending or ready, and setLicence is not called again.
		if (initialLicenseUrl.isNotEmpty() && initialLicenseKey.isNotEmpty()) {
			prepareLicense(initialLicenseUrl, initialLicenseKey)
		}
		// The caller receives renderContainer, not the TextureView itself. getNativeRenderView
		// exposes the inner view.
		val nativeRenderView = ensureRenderView()
		if (nativeRenderView == null) {
			fallbackView.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			fallbackView.setBackgroundColor(Color.BLACK)
			applyRenderCornerRadius(fallbackView)
			Log.d(TAG, "TX_LIVE_RENDER_FALLBACK_CREATED 腾讯云渲染兜底容器创建完成 ${fallbackView.javaClass.name}")
			return fallbackView
		}
		applyRenderCornerRadius(renderContainer)
		Log.d(TAG, "TX_LIVE_RENDER_DIRECT_CREATED 腾讯云渲染 View 创建完成 ${nativeRenderView.javaClass.name}")
		return renderContainer
	}

	/**
	 * Returns null until ensureRenderView has succeeded, and again after destroy.
	 */
	fun getNativeRenderView() : View? {
		return renderView
	}

	/**
	 * 配置 License 并启动直播地址播放。
	 */
	fun start(url : String, licenseUrl : String, licenseKey : String, muted : Boolean, objectFit : String) : Int {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// 渲染 View 和播放器在主线程操作；非主线程调用时转到主线程执行并等待返回码。
			val result = AtomicInteger(-7)
			val latch = CountDownLatch(1)
			mainHandler.post {
				try {
					result.set(startOnMainThread(url, licenseUrl, licenseKey, muted, objectFit))
				} finally {
					latch.countDown()
				}
			}
			// The calling thread waits, with no timeout, until the main thread has run the posted
			// start.
			latch.await()
			return result.get()
		}

		return startOnMainThread(url, licenseUrl, licenseKey, muted, objectFit)
	}

	/**
	 * Return codes: -1 for an empty URL, -2 for a missing licence, -5 for a failed licence, 0
	 * while waiting, otherwise the result of startPlayWithReadyLicense. The emitted error codes
	 * differ from the returned ones; for example, an empty URL emits -2 but returns -1.
	 */
	private fun startOnMainThread(url : String, licenseUrl : String, licenseKey : String, muted : Boolean, objectFit : String) : Int {
		// The generation is bumped before validation, so this request's own errors pass the filter
		// while queued events from the previous stream are dropped.
		playbackRequested = true
		playbackRequestGeneration += 1
		Log.d(TAG, "TX_LIVE_START_ON_MAIN_THREAD ${Looper.myLooper() == Looper.getMainLooper()}")
		if (url.isEmpty()) {
			Log.e(TAG, "TX_LIVE_URL_EMPTY 直播地址为空")
			emitPlaybackError(-2, "直播地址为空")
			return -1
		}
		if (licenseUrl.isEmpty() || licenseKey.isEmpty()) {
			Log.e(TAG, "TX_LIVE_LICENSE_MISSING 腾讯云直播 License 未配置")
			emitPlaybackError(-5, "腾讯云直播 License 未配置")
			return -2
		}

		val prepareState = prepareLicense(licenseUrl, licenseKey)
		if (prepareState == LICENSE_FAILED) {
			emitPlaybackError(-5, "腾讯云直播 License 初始化失败")
			return -5
		}
		// After a fresh setLicence call, prepareLicense returns NOT_READY even when the call
		// succeeded. A first start with a new pair therefore always waits for the callback or the
		// fallback timer.
		if (prepareState == LICENSE_NOT_READY) {
			// License 尚未就绪：先缓存播放参数，等 License 回调或兜底延迟到达后再启动。
			pendingUrl = url
			pendingMuted = muted
			pendingObjectFit = objectFit
			lastError = "TX_LIVE_LICENSE_PENDING packageName=${context.packageName}"
			Log.d(TAG, "TX_LIVE_LICENSE_PENDING License 加载中，等待回调后启动播放 packageName=${context.packageName}")
			scheduleLicenseFallbackStart()
			return 0
		}

		return startPlayWithReadyLicense(url, muted, objectFit)
	}

	/**
	 * Reached from startOnMainThread, from the licence callback, from the fallback timer and from
	 * its own layout retry. It assumes the licence is usable.
	 */
	private fun startPlayWithReadyLicense(url : String, muted : Boolean, objectFit : String) : Int {
		lastError = "TX_LIVE_NATIVE_STARTING packageName=${context.packageName} urlLength=${url.length}"

		val targetRenderView = renderView
		// Example: after ten 120 ms retries the count is 10 and this condition fails. The start
		// then proceeds even if the view is still 0x0.
		if ((targetRenderView == null || targetRenderView.width <= 0 || targetRenderView.height <= 0) && pendingStartRetryCount < MAX_LAYOUT_WAIT_RETRY) {
			// 渲染 View 还没有宽高时，缓存播放参数并稍后重试，最多重试 MAX_LAYOUT_WAIT_RETRY 次。
			pendingUrl = url
			pendingMuted = muted
			pendingObjectFit = objectFit
			pendingStartRetryCount++
			val renderSize = targetRenderView?.let {
				"${it.width}x${it.height}"
			} ?: "null"
			lastError = "TX_LIVE_RENDER_WAIT_LAYOUT packageName=${context.packageName} retry=$pendingStartRetryCount render=$renderSize"
			Log.d(TAG, "TX_LIVE_RENDER_WAIT_LAYOUT 等待渲染 View 布局 retry=$pendingStartRetryCount render=$renderSize")
			mainHandler.postDelayed({
				// The retry reads the pending fields when it fires, so a later start or
				// setObjectFit wins. Because stop and a direct start clear pendingUrl, a retry that
				// fires after either does nothing.
				val bufferedUrl = pendingUrl
				if (bufferedUrl.isNotEmpty()) {
					pendingUrl = ""
					startPlayWithReadyLicense(bufferedUrl, pendingMuted, pendingObjectFit)
				}
			}, RENDER_LAYOUT_RETRY_DELAY_MS)
			return 0
		}
		pendingStartRetryCount = 0
		pendingUrl = ""

		// The active values are what stop clears and what health ticks and emitPlaybackEvent test
		// for.
		activeUrl = url
		activeMuted = muted
		activeObjectFit = objectFit

		val nativeRenderView = ensureRenderView()
		if (nativeRenderView == null) {
			emitPlaybackError(-1, "直播渲染视图创建失败")
			return -6
		}

		// muted and objectFit take effect here only when the player is first created. Later calls
		// return the existing player, so volume, cache and fill mode are set again below.
		val nativePlayer = ensurePlayer(muted, objectFit)
		if (nativePlayer == null) {
			emitPlaybackError(-1, "直播播放器创建失败")
			return -4
		}

		// 先停掉旧流，再开始播放新地址。
		invokeNoArg(nativePlayer, "stopPlay")
		invokeOneArg(nativePlayer, "setPlayoutVolume", Int::class.java, if (muted) 0 else 100)
		// The cache settings are reapplied on every start, and the outcome is recorded for
		// getLastError.
		setLowLatencyCacheParams(nativePlayer)
		// This also writes activeObjectFit and pendingObjectFit. It runs after the player exists,
		// because setObjectFit does nothing without one.
		setObjectFit(objectFit)

		val result = invokeStartLivePlay(nativePlayer, url)
		lastStartCode = result
		Log.d(TAG, "TX_LIVE_START_RESULT 腾讯云直播 startLivePlay 返回 $result")
		lastError = "TX_LIVE_NATIVE_START_RESULT packageName=${context.packageName} code=$result"
		// A non-zero code sends an error event through emitPlaybackEvent, and only when the object
		// is a V2TXLivePlayer. No health check is scheduled for a failed start.
		if (result != 0) {
			Log.e(TAG, "TX_LIVE_START_FAILED 腾讯云直播启动失败 $result")
			if (nativePlayer is V2TXLivePlayer) {
				emitPlaybackEvent(nativePlayer, JSONObject()
					.put("type", "error")
					.put("code", result)
					.put("message", "播放器启动失败"))
			}
			return result
		}

		schedulePlaybackHealthCheck()
		return result
	}

	/**
	 * stop keeps the player and render view for reuse, but clears all pending and active state.
	 * Queued layout retries and fallback timers then find pendingUrl empty, health ticks find
	 * their generation stale, and queued events find playbackRequested false. licenseState is
	 * kept.
	 */
	fun stop() {
		runOnMainThread {
			playbackRequested = false
			playbackRequestGeneration += 1
			pendingUrl = ""
			licenseFallbackScheduled = false
			pendingStartRetryCount = 0
			activeUrl = ""
			healthCheckGeneration += 1
			healthRetryCount = 0
			lastCacheParamsCode = -999
			cacheParamsApplied = false
			val nativePlayer = player
			if (nativePlayer != null) {
				invokeNoArg(nativePlayer, "stopPlay")
			}
			Log.d(TAG, "TX_LIVE_STOP 腾讯云直播已停止")
		}
	}

	/**
	 * pause and resume leave the generations and health checks alone. Ticks keep running and count
	 * retries whenever isPlaying is not 1.
	 */
	fun pause() {
		runOnMainThread {
			val nativePlayer = player
			if (nativePlayer != null) {
				invokeNoArg(nativePlayer, "pauseAudio")
				invokeNoArg(nativePlayer, "pauseVideo")
			}
			Log.d(TAG, "TX_LIVE_PAUSE 腾讯云直播已暂停")
		}
	}

	fun resume() {
		runOnMainThread {
			val nativePlayer = player
			if (nativePlayer != null) {
				invokeNoArg(nativePlayer, "resumeAudio")
				invokeNoArg(nativePlayer, "resumeVideo")
			}
			Log.d(TAG, "TX_LIVE_RESUME 腾讯云直播已恢复")
		}
	}

	/**
	 * Only the live player's volume changes here. pendingMuted is left as is, so a start still
	 * waiting on the licence or layout uses the muted value it was given.
	 */
	fun setMuted(muted : Boolean) {
		runOnMainThread {
			val nativePlayer = player
			if (nativePlayer != null) {
				val volume = if (muted) 0 else 100
				invokeOneArg(nativePlayer, "setPlayoutVolume", Int::class.java, volume)
			}
			Log.d(TAG, "TX_LIVE_MUTED 腾讯云直播静音状态 $muted")
		}
	}

	/**
	 * This is not routed through runOnMainThread. The pending and active fit are stored before the
	 * null check, so a start that is still waiting picks up the latest value.
	 */
	fun setObjectFit(objectFit : String) {
		activeObjectFit = objectFit
		pendingObjectFit = objectFit
		val nativePlayer = player
		if (nativePlayer == null) {
			return
		}

		try {
			val fillModeClass = Class.forName("com.tencent.live2.V2TXLiveDef\$V2TXLiveFillMode")
			// The enum constant is looked up by name: "cover" maps to Fill, and any other string,
			// such as "contain" or "fill", maps to Fit.
			val modeName = if (objectFit == "cover") {
				// cover 使用裁剪填充，其余取值使用等比适应。
				"V2TXLiveFillModeFill"
			} else {
				"V2TXLiveFillModeFit"
			}
			val fillModeField = fillModeClass.getField(modeName)
			val fillMode = fillModeField.get(null)
			invokeOneArg(nativePlayer, "setRenderFillMode", fillModeClass, fillMode)
			Log.d(TAG, "TX_LIVE_OBJECT_FIT 腾讯云直播画面模式 $objectFit")
		} catch (error : Throwable) {
			Log.e(TAG, "TX_LIVE_FILL_MODE_FAILED 腾讯云直播画面模式设置失败", error)
		}
	}

	/**
	 * Example: radius 8.0 at density 2.75 gives 22 px. A negative radius is clamped to 0, which
	 * turns outline clipping off on every view.
	 */
	fun setCornerRadius(radius : Double) {
		runOnMainThread {
			val density = context.resources.displayMetrics.density
			val logicalRadius = radius.toFloat().coerceAtLeast(0f)
			cornerRadius = logicalRadius * density
			applyRenderCornerRadius(renderContainer)
			applyRenderCornerRadius(fallbackView)
			renderView?.let {
				applyRenderCornerRadius(it)
			}
			Log.d(TAG, "TX_LIVE_RENDER_CORNER_RADIUS 腾讯云渲染 View 圆角 logical=$logicalRadius,density=$density,physical=$cornerRadius")
		}
	}

	/**
	 * destroy resets everything stop resets, and also drops the player reference and the
	 * TextureView. renderContainer stays and is refilled by the next ensureRenderView.
	 */
	fun destroy() {
		runOnMainThread {
			playbackRequested = false
			playbackRequestGeneration += 1
			val nativePlayer = player
			if (nativePlayer != null) {
				invokeNoArg(nativePlayer, "stopPlay")
			}
			player = null
			pendingUrl = ""
			licenseFallbackScheduled = false
			pendingStartRetryCount = 0
			activeUrl = ""
			healthCheckGeneration += 1
			healthRetryCount = 0
			lastCacheParamsCode = -999
			cacheParamsApplied = false
			renderView = null
			renderContainer.removeAllViews()
			Log.d(TAG, "TX_LIVE_DESTROY 腾讯云播放器已销毁")
		}
	}

	/**
	 * Returns the last status message plus a snapshot of the state. isPlaying is -1 when there is
	 * no player or the SDK call gives no number.
	 */
	fun getLastError() : String {
		val targetRenderView = renderView
		val isPlaying = readIsPlaying()
		val renderSize = targetRenderView?.let {
			"${it.width}x${it.height}"
		} ?: "null"
		return "${lastError} state={license=${licenseState},lastStartCode=${lastStartCode},isPlaying=${isPlaying},healthRetry=${healthRetryCount},cacheCode=${lastCacheParamsCode},cacheApplied=${cacheParamsApplied},render=${renderSize}}"
	}

	/**
	 * The view is built once and cached. Building it empties renderContainer first, so the
	 * container never holds more than one TextureView. On failure, lastError is set and null is
	 * returned, and the next call tries again.
	 */
	private fun ensureRenderView() : View? {
		val existing = renderView
		if (existing != null) {
			return existing
		}

		try {
			// 渲染 View 使用圆角 TextureView，外层包一层容器。
			val textureView = TxLiveRoundedTextureView(context)
			textureView.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			textureView.visibility = View.VISIBLE
			textureView.isOpaque = false

			renderContainer.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
			renderContainer.setBackgroundColor(Color.TRANSPARENT)
			renderContainer.clipChildren = true
			renderContainer.clipToPadding = true
			renderContainer.removeAllViews()
			renderContainer.addView(textureView)
			applyRenderCornerRadius(renderContainer)
			applyRenderCornerRadius(textureView)
			textureView.bringToFront()
			textureView.requestLayout()
			renderView = textureView
			Log.d(TAG, "TX_LIVE_RENDER_VIEW_CREATED 腾讯云渲染 View 创建完成 ${textureView.javaClass.name}")
			return textureView
		} catch (error : Throwable) {
			lastError = "TX_LIVE_RENDER_VIEW_CREATE_FAILED packageName=${context.packageName} ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_RENDER_VIEW_CREATE_FAILED 腾讯云直播渲染 View 创建失败", error)
			return null
		}
	}

	/**
	 * The custom views get the radius for their own drawing, and the outline provider adds
	 * clipping on top. The provider reads cornerRadius and the target's current size each time the
	 * outline is computed, so a later resize or setCornerRadius is reflected once the outline is
	 * invalidated.
	 */
	private fun applyRenderCornerRadius(view : View) {
		// 容器和 TextureView 自绘圆角，同时用 Outline 裁剪兜底。
		if (view is TxLiveTouchFrameLayout) {
			view.setCornerRadius(cornerRadius)
		}
		if (view is TxLiveRoundedTextureView) {
			view.setCornerRadius(cornerRadius)
		}
		if (cornerRadius <= 0f) {
			view.clipToOutline = false
			view.outlineProvider = null
			view.invalidateOutline()
			return
		}

		view.outlineProvider = object : ViewOutlineProvider() {
			override fun getOutline(target : View, outline : Outline) {
				outline.setRoundRect(0, 0, target.width, target.height, cornerRadius)
			}
		}
		view.clipToOutline = true
		view.invalidateOutline()
	}

	/**
	 * Same pair, ready: returns READY. Same pair, pending: returns NOT_READY without calling
	 * setLicence again. Same pair, failed, or a new pair: resets the state and calls setLicence
	 * again. Example: the first call with (u, k) returns NOT_READY, and after onLicenceLoaded(0)
	 * the next call returns READY.
	 */
	private fun prepareLicense(licenseUrl : String, licenseKey : String) : Int {
		val signature = "${licenseUrl}\n${licenseKey}"
		if (licenseSignature == signature && licenseState == LICENSE_READY) {
			return LICENSE_READY
		}
		if (licenseSignature == signature && licenseState == LICENSE_NOT_READY) {
			return LICENSE_NOT_READY
		}
		licenseSignature = signature
		licenseState = LICENSE_NOT_READY
		installPremierObserver()
		if (setLicense(licenseUrl, licenseKey)) {
			return LICENSE_NOT_READY
		}
		licenseState = LICENSE_FAILED
		return LICENSE_FAILED
	}

	/**
	 * The observer interface is implemented with a dynamic proxy and registered through the static
	 * setObserver. If this fails, premierObserver stays null, so a later licence attempt tries
	 * again, and a waiting start depends on the fallback timer.
	 */
	private fun installPremierObserver() {
		if (premierObserver != null) {
			return
		}

		try {
			val premierClass = Class.forName("com.tencent.live2.V2TXLivePremier")
			val observerClass = Class.forName("com.tencent.live2.V2TXLivePremierObserver")
			// License 鉴权结果通过 observer 回调通知；setLicence 调用未抛错不代表播放器已经可用。
			val observer = Proxy.newProxyInstance(observerClass.classLoader, arrayOf(observerClass)) { _, method, args ->
				if (method.name == "onLicenceLoaded") {
					handleLicenseLoaded(args?.getOrNull(0), args?.getOrNull(1))
				}
				null
			}
			premierClass.getMethod("setObserver", observerClass).invoke(null, observer)
			premierObserver = observer
			Log.d(TAG, "TX_LIVE_LICENSE_OBSERVER_OK License 回调监听已设置")
		} catch (error : Throwable) {
			lastError = "TX_LIVE_LICENSE_OBSERVER_FAILED packageName=${context.packageName} ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_LICENSE_OBSERVER_FAILED License 回调监听设置失败", error)
		}
	}

	/**
	 * A numeric 0 means success. A non-numeric result is treated as -1, which counts as failure.
	 * The callback does not compare against licenseSignature, so it updates the state for whatever
	 * pair was set last.
	 */
	private fun handleLicenseLoaded(result : Any?, reason : Any?) {
		runOnMainThread {
			val resultCode = if (result is Number) result.toInt() else -1
			lastError = "TX_LIVE_LICENSE_CALLBACK packageName=${context.packageName} result=$resultCode reason=$reason"
			if (resultCode == 0) {
				licenseState = LICENSE_READY
				licenseFallbackScheduled = false
				Log.d(TAG, "TX_LIVE_LICENSE_CALLBACK License 鉴权成功 packageName=${context.packageName} reason=$reason")
				val bufferedUrl = pendingUrl
				if (bufferedUrl.isNotEmpty()) {
					pendingUrl = ""
					startPlayWithReadyLicense(bufferedUrl, pendingMuted, pendingObjectFit)
				}
				return@runOnMainThread
			}

			// On failure pendingUrl is left set, but the fallback timer skips it because the state
			// is no longer READY or NOT_READY.
			licenseState = LICENSE_FAILED
			licenseFallbackScheduled = false
			Log.e(TAG, "TX_LIVE_LICENSE_CALLBACK License 鉴权失败 packageName=${context.packageName} result=$resultCode reason=$reason")
			emitPlaybackError(-5, "腾讯云直播 License 鉴权失败")
		}
	}

	/**
	 * Example: setLicence is called at t=0 and no callback arrives. At 1200 ms the timer marks the
	 * licence ready and starts the buffered request. If a success callback comes first, it
	 * consumes pendingUrl and the timer finds nothing to start.
	 */
	private fun scheduleLicenseFallbackStart() {
		if (licenseFallbackScheduled) {
			return
		}
		licenseFallbackScheduled = true
		mainHandler.postDelayed({
			if (licenseState == LICENSE_READY || licenseState == LICENSE_NOT_READY) {
				val bufferedUrl = pendingUrl
				if (bufferedUrl.isNotEmpty()) {
					pendingUrl = ""
					licenseFallbackScheduled = false
					licenseState = LICENSE_READY
					Log.d(TAG, "TX_LIVE_LICENSE_FALLBACK_START 未收到 License 回调，延迟后尝试启动播放 packageName=${context.packageName}")
					startPlayWithReadyLicense(bufferedUrl, pendingMuted, pendingObjectFit)
				}
			}
		}, LICENSE_FALLBACK_DELAY_MS)
	}

	/**
	 * Calls the static setLicence(Context, String, String) by reflection. True only means the call
	 * returned without throwing; the real outcome arrives through onLicenceLoaded.
	 */
	private fun setLicense(licenseUrl : String, licenseKey : String) : Boolean {
		return try {
			val premierClass = Class.forName("com.tencent.live2.V2TXLivePremier")
			val setLicenceMethod = premierClass.getMethod(
				"setLicence",
				Context::class.java,
				String::class.java,
				String::class.java
			)
			setLicenceMethod.invoke(null, context, licenseUrl, licenseKey)
			Log.d(TAG, "TX_LIVE_LICENSE_OK 腾讯云直播 License 设置完成 packageName=${context.packageName}")
			true
		} catch (error : Throwable) {
			lastError = "TX_LIVE_LICENSE_FAILED packageName=${context.packageName} ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_LICENSE_FAILED 腾讯云直播 License 设置失败", error)
			false
		}
	}

	/**
	 * The player is stored only after the render view is bound. If any step fails, player stays
	 * null and the next start tries again from scratch.
	 */
	private fun ensurePlayer(muted : Boolean, objectFit : String) : Any? {
		if (player != null) {
			return player
		}

		try {
			val playerClass = Class.forName("com.tencent.live2.impl.V2TXLivePlayerImpl")
			val constructor = playerClass.getConstructor(Context::class.java)
			// 播放器实例创建后复用，切台只更换播放地址。
			val createdPlayer = constructor.newInstance(context)
			if (createdPlayer is V2TXLivePlayer) {
				createdPlayer.setObserver(playbackObserver)
			}
			val nativeRenderView = ensureRenderView()
			if (nativeRenderView == null) {
				return null
			}
			invokeSetRenderView(createdPlayer, nativeRenderView)
			invokeOneArg(createdPlayer, "setPlayoutVolume", Int::class.java, if (muted) 0 else 100)
			player = createdPlayer
			// This comes after the assignment because setObjectFit reads the player field and
			// returns early while it is null.
			setObjectFit(objectFit)
			Log.d(TAG, "TX_LIVE_PLAYER_CREATED 腾讯云播放器创建成功")
			return createdPlayer
		} catch (error : Throwable) {
			lastError = "TX_LIVE_PLAYER_CREATE_FAILED ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_PLAYER_CREATE_FAILED 腾讯云播放器创建失败", error)
			return null
		}
	}

	/**
	 * getMethod needs the exact declared parameter type. TxLiveRoundedTextureView would not match
	 * a TextureView overload, so the base class is passed instead.
	 */
	private fun invokeSetRenderView(target : Any, view : View) : Any? {
		// TextureView 及其子类按 TextureView 参数类型查找 setRenderView 重载。
		val paramClass : Class<*> = if (view is TextureView) {
			TextureView::class.java
		} else {
			view.javaClass
		}
		return invokeOneArg(target, "setRenderView", paramClass, view)
	}

	private fun setLowLatencyCacheParams(target : Any) {
		val result = invokeTwoFloatArgs(target, "setCacheParams", lowLatencyMinCacheTime, lowLatencyMaxCacheTime)
		// The result is mapped to a code: a number becomes its int value, null (a void method or a
		// failed call) becomes -998, and anything else becomes -997. Only a code of 0 counts as
		// applied.
		lastCacheParamsCode = when (result) {
			is Number -> result.toInt()
			null -> -998
			else -> -997
		}
		cacheParamsApplied = lastCacheParamsCode == 0
		Log.d(
			TAG,
			"TX_LIVE_CACHE_PARAMS_LOW_LATENCY 腾讯云低延迟缓存配置 min=${lowLatencyMinCacheTime} max=${lowLatencyMaxCacheTime} code=${lastCacheParamsCode} applied=${cacheParamsApplied} raw=$result"
		)
	}

	/**
	 * Looks up a public no-argument method by name. Any failure is caught, written to lastError
	 * and turned into null.
	 */
	private fun invokeNoArg(target : Any, methodName : String) : Any? {
		return try {
			val method = target.javaClass.getMethod(methodName)
			val value = method.invoke(target)
			Log.d(TAG, "TX_LIVE_INVOKE_OK 腾讯云直播方法调用成功: $methodName")
			value
		} catch (error : Throwable) {
			lastError = "TX_LIVE_INVOKE_FAILED $methodName ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_INVOKE_FAILED 腾讯云直播方法调用失败: $methodName", error)
			null
		}
	}

	/**
	 * This variant stays silent, so polling from health checks and getLastError does not overwrite
	 * lastError.
	 */
	private fun readNoArg(target : Any, methodName : String) : Any? {
		return try {
			val method = target.javaClass.getMethod(methodName)
			method.invoke(target)
		} catch (error : Throwable) {
			null
		}
	}

	/**
	 * Returns -1 when there is no player, when the call fails, or when the value is not a Number;
	 * a Boolean result also gives -1.
	 */
	private fun readIsPlaying() : Int {
		val nativePlayer = player ?: return -1
		val result = readNoArg(nativePlayer, "isPlaying")
		return if (result is Number) result.toInt() else -1
	}

	/**
	 * Raising the generation ends the previous tick chain at its next run, and the retry counter
	 * starts from 0.
	 */
	private fun schedulePlaybackHealthCheck() {
		healthCheckGeneration += 1
		healthRetryCount = 0
		schedulePlaybackHealthCheckTick(healthCheckGeneration, HEALTH_CHECK_DELAY_MS)
	}

	/**
	 * Each tick reschedules itself every 2200 ms whatever it sees, until its generation is stale
	 * or activeUrl is empty. healthRetryCount is not reset on a healthy tick. Example: not playing
	 * at 2.6 s makes retry 1, and playing at 4.8 s leaves it at 1.
	 */
	private fun schedulePlaybackHealthCheckTick(generation : Int, delayMs : Long) {
		mainHandler.postDelayed({
			if (generation != healthCheckGeneration) {
				return@postDelayed
			}
			if (activeUrl.isEmpty()) {
				return@postDelayed
			}

			val isPlaying = readIsPlaying()
			if (isPlaying == 1) {
				lastError = "TX_LIVE_HEALTH_OK packageName=${context.packageName} retry=$healthRetryCount"
				Log.d(TAG, "TX_LIVE_HEALTH_OK 播放状态正常 retry=$healthRetryCount")
				schedulePlaybackHealthCheckTick(generation, HEALTH_CHECK_INTERVAL_MS)
				return@postDelayed
			}

			healthRetryCount++
			lastError = "TX_LIVE_HEALTH_WAITING packageName=${context.packageName} isPlaying=$isPlaying retry=$healthRetryCount"
			// 播放状态异常时只记录并继续观察，不重启播放器；播放错误由 onError 回调上报。
			Log.d(TAG, "TX_LIVE_HEALTH_WAITING 播放状态等待 SDK 恢复 isPlaying=$isPlaying retry=$healthRetryCount")
			schedulePlaybackHealthCheckTick(generation, HEALTH_CHECK_INTERVAL_MS)
		}, delayMs)
	}

	/**
	 * paramClass must match the declared parameter exactly. Int::class.java is the primitive int
	 * type, which matches an int parameter.
	 */
	private fun invokeOneArg(target : Any, methodName : String, paramClass : Class<*>, arg : Any?) : Any? {
		return try {
			val method = target.javaClass.getMethod(methodName, paramClass)
			val value = method.invoke(target, arg)
			Log.d(TAG, "TX_LIVE_INVOKE_OK 腾讯云直播方法调用成功: $methodName")
			value
		} catch (error : Throwable) {
			lastError = "TX_LIVE_INVOKE_FAILED $methodName ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_INVOKE_FAILED 腾讯云直播方法调用失败: $methodName", error)
			null
		}
	}

	/**
	 * Float.TYPE is the primitive float class, so only a (float, float) overload is found.
	 */
	private fun invokeTwoFloatArgs(target : Any, methodName : String, first : Float, second : Float) : Any? {
		return try {
			val method = target.javaClass.getMethod(methodName, java.lang.Float.TYPE, java.lang.Float.TYPE)
			val value = method.invoke(target, first, second)
			Log.d(TAG, "TX_LIVE_INVOKE_OK 腾讯云直播方法调用成功: $methodName")
			value
		} catch (error : Throwable) {
			lastError = "TX_LIVE_INVOKE_FAILED $methodName ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_INVOKE_FAILED 腾讯云直播方法调用失败: $methodName", error)
			null
		}
	}

	/**
	 * A numeric result is returned as an int, a non-numeric result as 0, and a thrown error as -5.
	 * lastError holds the raw value for diagnosis.
	 */
	private fun invokeStartLivePlay(target : Any, url : String) : Int {
		return try {
			val method = target.javaClass.getMethod("startLivePlay", String::class.java)
			val value = method.invoke(target, url)
			Log.d(TAG, "TX_LIVE_START_RAW_RESULT 类型=${value?.javaClass?.name ?: "null"} 值=$value")
			lastError = "TX_LIVE_START_RAW_RESULT packageName=${context.packageName} type=${value?.javaClass?.name ?: "null"} value=$value"
			if (value is Number) {
				value.toInt()
			} else {
				// 返回值不是数字时按已进入启动流程处理，由健康检查观察实际播放状态。
				0
			}
		} catch (error : Throwable) {
			lastError = "TX_LIVE_START_INVOKE_FAILED ${error.javaClass.name}: ${error.message}"
			Log.e(TAG, "TX_LIVE_START_INVOKE_FAILED 腾讯云直播 startLivePlay 调用失败", error)
			-5
		}
	}

	/**
	 * On the main thread the action runs immediately. From other threads it is posted and the call
	 * returns before the action has run, unlike start, which waits.
	 */
	private fun runOnMainThread(action : () -> Unit) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.invoke()
		} else {
			mainHandler.post(action)
		}
	}
}
