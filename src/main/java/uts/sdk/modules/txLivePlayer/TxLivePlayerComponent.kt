/*
 * Wraps a native live-stream player as a uni-app component. NVLoad builds the player and its
 * render view, and NVLoaded or NVLayouted decide when playback starts. start() holds the URL and
 * license in pending fields until layout has happened. Prop setters update a field and dispatch to
 * the $watch handlers in $init, which forward changes to the native player. Touches become JSON
 * strings in a bounded queue that JS pulls with drainTouchEvents, and native playback JSON is
 * re-emitted as "playback-state". Delayed status logs are tracked as timer ids so stop and unload
 * can cancel them.
 */
package uts.sdk.modules.txLivePlayer

import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

open class TxLivePlayerComponent(instance: UniSDKInstance, parent: AbsVContainer<out Any>, componentData: AbsComponentData<out Any>): UTSComponent<View>(instance, parent, componentData) {

	var src: String = ""
	var autoplay: Boolean = true
	var muted: Boolean = false
	var objectFit: String = "contain"

	// licenseUrl/licenseKey 供默认播放入口直接传给原生授权。
	var licenseUrl: String = ""
	var licenseKey: String = ""
	var cornerRadius: Number = 0

	private var nativePlayer: TxLivePlayerNative? = null
	private var renderView: View? = null
	private var currentUrl: String = ""
	private var pendingUrl: String = ""
	private var pendingLicenseUrl: String = ""
	private var pendingLicenseKey: String = ""
	/**
	 * Set once by NVLayouted and never reset here; while false, start() only caches its arguments.
	 */
	private var hasLayouted: Boolean = false
	/**
	 * True from NVLoad until NVBeforeUnload; delayed status reports check it before touching
	 * nativePlayer.
	 */
	private var isComponentAlive: Boolean = false
	/**
	 * Holds serialized touch payloads, capped at TX_LIVE_TOUCH_EVENT_QUEUE_LIMIT entries, with the
	 * oldest entry dropped first.
	 */
	private var touchEventQueue: UTSArray<String> = UTSArray()
	/**
	 * Ids returned by setTimeout for pending status reports; each fired timer removes its own id.
	 */
	private var statusTimerList: UTSArray<Number> = UTSArray()

	override fun NVLoad(): View {
		// 只负责创建原生播放器 View，直播拉流必须等 NVLayouted 后再执行。
		isComponentAlive = true
		emitInfo("TX_LIVE_NV_LOAD", "开始创建腾讯云直播渲染 View", "")
		val player = TxLivePlayerNative(this.`$androidContext`!!, licenseUrl, licenseKey)
		nativePlayer = player
		renderView = player.getRenderView()
		// Both relays read nativePlayer and renderView, so they must be installed after those
		// fields are assigned.
		installNativeTouchRelays()
		installPlaybackRelay()
		// 创建完成后写入 cornerRadius，使已设置的值落到新建的 View 上。
		player.setCornerRadius(getCornerRadiusValue())
		return renderView!!
	}

	override fun NVLoaded() {
		emitInfo("TX_LIVE_NV_LOADED", "播放器组件已加载", "srcLength=" + src.length)
		// Before layout this call only fills the pending fields; if layout has already happened it
		// starts playback at once.
		if (autoplay && src.length > 0) {
			// 按 src 请求播放；尚未完成布局时 start 会先缓存启动参数。
			start(src)
		}
	}

	override fun NVLayouted() {
		// 保留 layouted 作为 View 已测量完成的诊断点；若此前 NVLoaded 未自动拉流，这里兜底执行一次。
		if (hasLayouted) {
			return
		}
		hasLayouted = true
		// A cached URL from an earlier start() call wins over src.
		val startUrl = if (pendingUrl.length > 0) pendingUrl else src
		emitInfo("TX_LIVE_NV_LAYOUTED", "播放器组件已完成布局", "srcLength=" + src.length + ",pendingLength=" + pendingUrl.length)
		// With nothing pending and autoplay false, nothing starts even if src is set. A pending
		// URL starts regardless of autoplay. Empty pending license values fall back to the props
		// inside start().
		if ((pendingUrl.length > 0 || autoplay) && startUrl.length > 0) {
			start(startUrl, pendingLicenseUrl, pendingLicenseKey)
		}
	}

	override fun NVBeforeUnload() {
		// 标记组件失活并移除定时器，防止延迟回调又把过期状态发回 JS。
		isComponentAlive = false
		clearStatusTimers()
		stop()
		// stop() clears timers again, which is harmless because the list was just emptied.
		destroyPlayer()
	}

	/**
	 * Rebuilds the player after destroyPlayer, using the same steps as NVLoad. Unlike NVLoad, it
	 * catches a creation failure, reports it and returns false so start() can bail out.
	 */
	fun ensureNativePlayer(): Boolean {
		if (nativePlayer != null) {
			return true
		}
		try {
			val player = TxLivePlayerNative(this.`$androidContext`!!, licenseUrl, licenseKey)
			nativePlayer = player
			renderView = player.getRenderView()
			installNativeTouchRelays()
			installPlaybackRelay()
			player.setCornerRadius(getCornerRadiusValue())
			return true
		} catch (error: Throwable) {
			emitError("TX_LIVE_NATIVE_CREATE_FAILED", "腾讯云直播原生播放器创建失败", error)
			return false
		}
	}

	fun installNativeTouchRelays() {
		// 腾讯云 SDK 的触摸命中层可能挂在 container 或更深处，JS 手势层统一消费 Android 队列兜底。
		if (renderView != null) {
			installNativeTouchRelay(renderView!!, "container")
		}
		if (nativePlayer != null) {
			// This may be null; in that case only the container view relays touches.
			val nativeRenderView = nativePlayer!!.getNativeRenderView()
			if (nativeRenderView != null) {
				installNativeTouchRelay(nativeRenderView, "native-render")
			}
		}
	}

	fun installNativeTouchRelay(view: View, source: String) {
		view.setOnTouchListener(fun(_: View, event: MotionEvent): Boolean {
			var type = ""
			// Other actions, such as a second finger going down, leave type empty, return false
			// and are not consumed.
			if (event.actionMasked == MotionEvent.ACTION_DOWN) {
				type = "start"
			} else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
				type = "move"
			} else if (event.actionMasked == MotionEvent.ACTION_UP) {
				type = "end"
			} else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
				type = "cancel"
			}
			if (type.length == 0) {
				return false
			}
			// clientX, pageX and screenX all carry the raw screen coordinate, while x and y are
			// relative to the touched view.
			enqueueNativeTouchEvent(_uO(
				"type" to type,
				"source" to source,
				"action" to event.actionMasked,
				"clientX" to event.rawX,
				"clientY" to event.rawY,
				"pageX" to event.rawX,
				"pageY" to event.rawY,
				"screenX" to event.rawX,
				"screenY" to event.rawY,
				"x" to event.x,
				"y" to event.y
			))
			return true
		})
	}

	@JSMethod(uiThread = false)
	@Synchronized
	fun drainTouchEvents(emitEvent: Boolean = true): UTSArray<String> {
		// 给 JS 手势层拉取 Android 原生触摸队列，emitEvent 仅记录在日志中。
		if (numberEquals(touchEventQueue.length, 0)) {
			return UTSArray()
		}
		val result = touchEventQueue.slice(0)
		touchEventQueue = UTSArray()
		emitInfo("TX_LIVE_NATIVE_TOUCH_DRAIN", "Android 原生播放器触摸事件取出", "count=" + result.length.toString(10) + ",emit=" + emitEvent)
		return result
	}

	@Synchronized
	fun enqueueNativeTouchEvent(payload: Any) {
		try {
			// At the cap, shift drops the oldest string before push, so the length stays at the
			// limit.
			if (touchEventQueue.length >= TX_LIVE_TOUCH_EVENT_QUEUE_LIMIT) {
				touchEventQueue.shift()
			}
			touchEventQueue.push(JSON.stringify(payload))
		} catch (error: Throwable) {
			emitError("TX_LIVE_NATIVE_TOUCH_QUEUE_FAILED", "Android 原生播放器触摸事件入队失败", error)
		}
	}

	fun destroyPlayer() {
		if (nativePlayer != null) {
			// The callback is detached before destroy, so teardown cannot relay further playback
			// events to JS.
			nativePlayer!!.onPlaybackEvent = null
			nativePlayer!!.destroy()
		}
		nativePlayer = null
		renderView = null
	}

	fun installPlaybackRelay() {
		// 将原生播放状态 JSON 转为 uni 事件。
		if (nativePlayer == null) {
			return
		}
		// The payload must be valid JSON. A null parse result or a parse exception is logged as an
		// error, and nothing is emitted for it.
		nativePlayer!!.onPlaybackEvent = fun(payload: String) {
			try {
				val detail = JSON.parse(payload)
				if (detail != null) {
					val eventData = Map<String, Any>()
					eventData.set("detail", detail)
					this.`$emit`("playback-state", eventData)
				} else {
					emitError("TX_LIVE_PLAYBACK_EVENT_INVALID", "播放器状态事件为空", null)
				}
			} catch (error: Throwable) {
				emitError("TX_LIVE_PLAYBACK_EVENT_INVALID", "播放器状态事件解析失败", error)
			}
		}
	}

	@JSMethod(uiThread = false)
	fun setPlayerObjectFit(value: String) {
		// 透传填充模式给原生播放器。
		if (nativePlayer == null) {
			return
		}
		nativePlayer!!.setObjectFit(value)
	}

	/**
	 * Called from the cornerRadius watcher. Without a player the value is not lost, because
	 * creation applies getCornerRadiusValue().
	 */
	fun setPlayerCornerRadius(value: Number) {
		if (nativePlayer != null) {
			nativePlayer!!.setCornerRadius(value.toDouble())
		}
	}

	fun getCornerRadiusValue(): Double {
		return cornerRadius.toDouble()
	}

	@JSMethod(uiThread = false)
	fun start(url: String? = null, licenseUrl: String? = null, licenseKey: String? = null) {
		// Android 端按直播协议走 startLivePlay。
		val playUrl = if (url != null && url.length > 0) url else src
		val startLicenseUrl = getStartLicenseUrl(licenseUrl)
		val startLicenseKey = getStartLicenseKey(licenseKey)
		emitInfo("TX_LIVE_START_REQUEST", "准备启动腾讯云直播播放", "urlLength=" + playUrl.length + ",hasLayouted=" + hasLayouted)
		if (playUrl.length == 0) {
			emitError("TX_LIVE_URL_EMPTY", "直播地址为空", null)
			return
		}
		if (!hasLayouted) {
			// Repeated calls before layout overwrite one another, so only the latest URL and
			// license survive to NVLayouted.
			cachePendingStart(playUrl, startLicenseUrl, startLicenseKey)
			return
		}
		if (!ensureNativePlayer()) {
			return
		}
		currentUrl = playUrl
		clearPendingStart()
		val startResult = nativePlayer!!.start(playUrl, startLicenseUrl, startLicenseKey, muted, objectFit)
		emitInfo("TX_LIVE_START_RESULT", "腾讯云直播 startLivePlay 返回", startResult)
		// An immediate status log, followed by checks at 1.5, 3, 6 and 10 seconds. These run
		// whatever startResult is, and each is skipped once the component is unloaded.
		reportNativeStatus("TX_LIVE_NATIVE_STATUS_NOW")
		scheduleNativeStatusReport("TX_LIVE_NATIVE_STATUS_1500MS", 1500)
		scheduleNativeStatusReport("TX_LIVE_NATIVE_STATUS_3000MS", 3000)
		scheduleNativeStatusReport("TX_LIVE_NATIVE_STATUS_6000MS", 6000)
		scheduleNativeStatusReport("TX_LIVE_NATIVE_STATUS_10000MS", 10000)
		// A non-zero result is treated as failure and reported together with the player's last
		// error text.
		if (startResult != 0) {
			emitError("TX_LIVE_START_FAILED", "腾讯云直播启动失败", "" + startResult + " " + nativePlayer!!.getLastError())
		}
	}

	fun cachePendingStart(url: String, licenseUrl: String, licenseKey: String) {
		// View 尚未测量完成时缓存启动参数，NVLayouted 后再执行真正拉流。
		pendingUrl = url
		pendingLicenseUrl = licenseUrl
		pendingLicenseKey = licenseKey
	}

	fun clearPendingStart() {
		// 真正拉流后清空缓存，避免后续属性变化反复触发启动。
		pendingUrl = ""
		pendingLicenseUrl = ""
		pendingLicenseKey = ""
	}

	fun getStartLicenseUrl(licenseUrl: String? = null): String {
		// 直接 start 未传授权时回退到组件已缓存的授权地址。
		if (licenseUrl != null && licenseUrl.length > 0) {
			return licenseUrl
		}
		return this.licenseUrl
	}

	fun getStartLicenseKey(licenseKey: String? = null): String {
		// 未传 licenseKey 时回退到组件 prop 中的 licenseKey。
		if (licenseKey != null && licenseKey.length > 0) {
			return licenseKey
		}
		return this.licenseKey
	}

	@JSMethod(uiThread = false)
	fun stop() {
		// 停止时同步清理状态定时器，避免组件退出后回调穿透。
		clearStatusTimers()
		if (nativePlayer != null) {
			nativePlayer!!.stop()
		}
	}

	@JSMethod(uiThread = false)
	fun pause() {
		if (nativePlayer != null) {
			nativePlayer!!.pause()
		}
	}

	@JSMethod(uiThread = false)
	fun resume() {
		if (nativePlayer != null) {
			nativePlayer!!.resume()
		}
	}

	@JSMethod(uiThread = false)
	fun setPlayerMuted(value: Boolean) {
		if (nativePlayer != null) {
			nativePlayer!!.setMuted(value)
		}
	}

	fun reportNativeStatus(code: String) {
		// 在定时回调里重新检查组件是否存活，避免销毁后还读 nativePlayer。
		if (!isComponentAlive || nativePlayer == null) {
			return
		}
		emitInfo(code, "腾讯云直播原生状态", nativePlayer!!.getLastError())
	}

	fun scheduleNativeStatusReport(code: String, delay: Number) {
		// 记录 timer id，销毁时统一清理。
		lateinit var timer: Number
		timer = setTimeout(fun() {
			removeStatusTimer(timer)
			reportNativeStatus(code)
		}, delay)
		statusTimerList.push(timer)
	}

	fun removeStatusTimer(timer: Number) {
		val index = statusTimerList.indexOf(timer)
		if (index >= 0) {
			statusTimerList.splice(index, 1)
		}
	}

	/**
	 * Cancels every tracked timer, then replaces the list so ids that were already cancelled are
	 * not kept.
	 */
	fun clearStatusTimers() {
		var i: Number = 0
		while (i < statusTimerList.length) {
			clearTimeout(statusTimerList.get(i))
			i = i + 1
		}
		statusTimerList = UTSArray()
	}

	fun emitError(code: String, message: String, detail: Any?) {
		// Android 端真机日志使用统一 TAG。
		Log.e(TX_LIVE_LOG_TAG, "" + code + " " + message + " " + (detail ?: "").toString(10))
		console.error(code, message, detail)
	}

	fun emitInfo(code: String, message: String, detail: Any?) {
		Log.d(TX_LIVE_LOG_TAG, "" + code + " " + message + " " + (detail ?: "").toString(10))
		console.log(code, message, detail)
	}

	override fun `$init`() {
		// Equal values are ignored. An empty src stops playback and drops any pending start. A new
		// non-empty src starts only when autoplay is on, and is cached if layout hasn't happened
		// yet.
		this.`$watch`("src", fun(value: String, old: String) {
			if (value == old) {
				return
			}
			emitInfo("TX_LIVE_SRC_CHANGED", "直播地址已更新", "newLength=" + value.length + ",oldLength=" + old.length)
			if (value.length == 0) {
				stop()
				currentUrl = ""
				clearPendingStart()
				return
			}
			if (autoplay) {
				start(value)
			}
		})

		// licenseUrl, licenseKey and autoplay have no watcher; they are read only when the player
		// is created or start() runs.
		this.`$watch`("muted", fun(value: Boolean) {
			setPlayerMuted(value)
		})

		this.`$watch`("objectFit", fun(value: String) {
			setPlayerObjectFit(value)
		})

		this.`$watch`("cornerRadius", fun(value: Number) {
			setPlayerCornerRadius(value)
		})
	}

	/**
	 * The field is assigned before dispatch, so watchers and later start() calls read the new
	 * value.
	 */
	@WXComponentProp(name = "src")
	open fun componentSetSrc(value: String) {
		this.src = value
		this.`$componentWatchDispatch`("src", value)
	}

	@WXComponentProp(name = "autoplay")
	open fun componentSetAutoplay(value: Boolean) {
		this.autoplay = value
		this.`$componentWatchDispatch`("autoplay", value)
	}

	@WXComponentProp(name = "muted")
	open fun componentSetMuted(value: Boolean) {
		this.muted = value
		this.`$componentWatchDispatch`("muted", value)
	}

	@WXComponentProp(name = "objectFit")
	open fun componentSetObjectFit(value: String) {
		this.objectFit = value
		this.`$componentWatchDispatch`("objectFit", value)
	}

	@WXComponentProp(name = "licenseUrl")
	open fun componentSetLicenseUrl(value: String) {
		this.licenseUrl = value
		this.`$componentWatchDispatch`("licenseUrl", value)
	}

	@WXComponentProp(name = "licenseKey")
	open fun componentSetLicenseKey(value: String) {
		this.licenseKey = value
		this.`$componentWatchDispatch`("licenseKey", value)
	}

	@WXComponentProp(name = "cornerRadius")
	open fun componentSetCornerRadius(value: Number) {
		this.cornerRadius = value
		this.`$componentWatchDispatch`("cornerRadius", value)
	}
}
