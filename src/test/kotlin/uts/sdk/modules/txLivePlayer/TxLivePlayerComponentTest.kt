/*
 * Drives TxLivePlayerComponent through the NV lifecycle that a uni-app page uses. createComponent
 * builds it with a page that records every $emit. load() adds the render view to the activity and
 * calls NVLoaded, and layout() calls NVLayouted and idles. Results come from the recorded
 * playback-state events and from the messages logged under TX_LIVE_LOG_TAG, whose first word names
 * the native step. Since V2TXLivePremier's setLicence always refuses, a start here ends in an
 * error event with code -5 instead of playback.
 */
package uts.sdk.modules.txLivePlayer

import android.graphics.Outline
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.PandoraEntry
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TxLivePlayerComponentTest {
	private lateinit var activity: PandoraEntry
	private lateinit var component: TxLivePlayerComponent
	private val events = mutableListOf<Pair<String, Any?>>()

	@Before
	fun createComponent() {
		activity = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()
		val page = object : UniSDKInstance(activity) {
			override fun fireEvent(type: String, data: Any?) {
				events.add(type to data)
			}
		}
		component = TxLivePlayerComponent(page, AbsVContainer<View>(), AbsComponentData<View>())
		component.`$init`()
	}

	private fun licensed(src: String = "rtmp://live.test/stream") {
		component.componentSetLicenseUrl("https://licence.test/live.licence")
		component.componentSetLicenseKey("key")
		component.componentSetSrc(src)
	}

	private fun load(): ViewGroup {
		val view = component.NVLoad() as ViewGroup
		activity.addContentView(view, ViewGroup.LayoutParams(640, 360))
		idle()
		component.NVLoaded()
		return view
	}

	private fun layout() {
		component.NVLayouted()
		idle()
	}

	/**
	 * idleFor moves the main looper's clock on by millis and runs every task due by then. The
	 * default 0 runs only what is already due.
	 */
	private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

	private fun logs() = ShadowLog.getLogsForTag(TX_LIVE_LOG_TAG).map { it.msg }

	/**
	 * Each event's data is a map whose detail entry prints as JSON text, which is parsed here.
	 */
	private fun playbackStates() = events.filter { it.first == "playback-state" }.map { (_, data) ->
		JSONObject(((data as Map<*, *>)["detail"]).toString())
	}

	/**
	 * The radius is read from the view's outline provider, so the clip geometry is checked without
	 * drawing.
	 */
	private fun radius(view: View) = Outline().also { view.outlineProvider.getOutline(view, it) }.radius

	@Test
	fun renderViewIsARoundedContainerHoldingTheTexture() {
		component.componentSetCornerRadius(8)
		val container = load()
		val texture = container.getChildAt(0)
		assertTrue(container is TxLiveTouchFrameLayout)
		assertTrue(texture is TxLiveRoundedTextureView)
		val density = activity.resources.displayMetrics.density
		// The radius is given in dp before load, and both views get dp × density px. The later
		// call to 12 updates the live texture as well.
		assertEquals(8 * density, radius(container), 0.01f)
		assertEquals(8 * density, radius(texture), 0.01f)
		component.componentSetCornerRadius(12)
		assertEquals(12 * density, radius(texture), 0.01f)
		assertTrue(container.clipToOutline && texture.clipToOutline)
	}

	@Test
	fun autoplayEndsInTheLicenceRefusalEvent() {
		licensed()
		load()
		layout()
		val state = playbackStates().single()
		assertEquals("error", state.getString("type"))
		assertEquals(-5, state.getInt("code"))
	}

	@Test
	fun touchesComeBackFromDrainTouchEvents() {
		val view = load()
		for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, 30f, 0))
		}
		val drained = component.drainTouchEvents()
		assertEquals(listOf("start", "move", "end"), drained.map { JSONObject(it).getString("type") })
		assertEquals(30.0, JSONObject(drained[0]).getDouble("y"), 0.01)
		// Draining empties the queue, so a second drain right away returns nothing.
		assertEquals(0, component.drainTouchEvents().size)
	}

	@Test
	fun touchQueueKeepsTheNewest60() {
		val view = load()
		for (x in 1..65) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x.toFloat(), 0f, 0))
		}
		val drained = component.drainTouchEvents()
		assertEquals(60, drained.size)
		// Of 65 moves only the newest 60 are kept. x 1 to 5 are dropped, so the first kept is 6
		// and the last is 65.
		assertEquals(6, JSONObject(drained[0]).getInt("x"))
		assertEquals(65, JSONObject(drained[59]).getInt("x"))
	}

	@Test
	fun srcChangeRestartsAndEmptySrcDropsTheCachedStart() {
		licensed()
		load()
		layout()
		component.componentSetSrc("rtmp://live.test/other")
		idle()
		// Changing src after a start restarts playback, and the restart is refused again, which
		// gives a second state event.
		assertEquals(2, playbackStates().size)

		component.componentSetSrc("")
		assertTrue(logs().last().startsWith("TX_LIVE_STOP"))
	}

	@Test
	fun emptySrcBeforeLayoutDropsTheCachedStart() {
		licensed()
		load()
		component.componentSetSrc("")
		layout()
		// An empty src before layout drops the start cached for layout, so no start result is ever
		// logged.
		assertTrue(logs().none { it.startsWith("TX_LIVE_START_RESULT") })
	}

	@Test
	fun unloadClearsTheStatusTimersAndDestroysThePlayer() {
		licensed()
		val view = load()
		layout()
		// 1600 ms passes the 1500 ms status timer. After unload, even 10 s does not fire the 3000
		// ms one, because unload cleared it.
		idle(1600)
		assertTrue(logs().any { it.startsWith("TX_LIVE_NATIVE_STATUS_1500MS") })
		component.NVBeforeUnload()
		idle(10000)
		assertTrue(logs().none { it.startsWith("TX_LIVE_NATIVE_STATUS_3000MS") })
		assertEquals(0, view.childCount)
	}

	@Test
	fun controlsReachTheNativePlayer() {
		licensed()
		load()
		layout()
		component.pause()
		component.resume()
		component.componentSetMuted(true)
		component.setPlayerObjectFit("cover")
		component.stop()
		val native = logs().map { it.substringBefore(' ') }
		assertTrue(native.containsAll(listOf("TX_LIVE_PAUSE", "TX_LIVE_RESUME", "TX_LIVE_MUTED", "TX_LIVE_STOP")))
	}

	@Test
	fun startBeforeLayoutCachesOnlyTheLastRequest() {
		load()
		component.start("rtmp://a", "https://licence.test/a", "a")
		component.start("rtmp://bb")
		layout()
		val started = logs().filter { it.startsWith("TX_LIVE_START_REQUEST") && it.endsWith("hasLayouted=true") }
		assertEquals(listOf("urlLength=9,hasLayouted=true"), started.map { it.substringAfterLast(' ') })
	}

	@Test
	fun emptyUrlIsReported() {
		load()
		layout()
		component.start("")
		assertTrue(logs().any { it.startsWith("TX_LIVE_URL_EMPTY") })
	}

	@Test
	fun startWithoutLicenceFails() {
		component.componentSetSrc("rtmp://live.test/stream")
		load()
		layout()
		// With no licence the start fails, logged with -2, and the single state event still
		// carries -5.
		assertTrue(logs().any { it.startsWith("TX_LIVE_START_FAILED") && it.contains(" -2 ") })
		assertEquals(-5, playbackStates().single().getInt("code"))
	}

	@Test
	fun eventsOfAStoppedOrReplacedRequestAreDropped() {
		licensed()
		load()
		// NVLayouted runs without idling, so the licence reply is still queued when stop runs.
		// Stop drops it, and no state event comes.
		component.NVLayouted()
		component.stop()
		idle()
		assertTrue(playbackStates().isEmpty())

		component.start("rtmp://live.test/first")
		// The refusal runs and queues its event for the first request, then a second start replaces it.
		shadowOf(Looper.getMainLooper()).runOneTask()
		// The first request's refusal event is already queued when this start replaces it, so only
		// the second request's event arrives.
		component.start("rtmp://live.test/second")
		idle()
		assertEquals(1, playbackStates().size)
	}
}
