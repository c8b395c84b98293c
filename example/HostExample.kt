// The host's part, and no more: starts the entry activity and drives the three plugins as the
// uni-app page would, printing each result as it comes back. Run: mvn -q test -Dtest=HostExample
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.PandoraEntry
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.chuiAppIcon.appIconCallByJs
import uts.sdk.modules.chuiCustomTabbar.*
import uts.sdk.modules.txLivePlayer.TxLivePlayerComponent

@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * setup() takes the activity through create, start and resume, so it has a content root the
	 * tab bar can attach to.
	 */
	private val activity = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()

	/**
	 * Runs every task already queued on the main looper, so anything the plugins posted there is
	 * handled before the next step.
	 */
	private fun runLooper() = shadowOf(Looper.getMainLooper()).idle()

	private fun printer(label: String) = object : UTSCallback() {
		// Prints the label and all callback arguments joined by commas. The plugins answer with
		// JSON text.
		override fun invoke(vararg args: Any?) = println("$label -> ${args.joinToString()}")
	}

	@Test
	fun run() {
		// Set before any plugin call, because the plugins reach the host activity through
		// UTSAndroid.
		UTSAndroid.uniActivity = activity
		appIcon()
		tabBar()
		livePlayer()
	}

	private fun appIcon() {
		// Three reads, a switch to red, a read that shows it, and a switch back to default so the
		// launcher is left as installed. Operations that take no name get an empty one.
		for ((operation, name) in listOf(
			"isSupported" to "", "getAvailableIcons" to "", "getCurrentIcon" to "",
			"setIcon" to "red", "getCurrentIcon" to "", "setIcon" to "default"
		)) {
			appIconCallByJs(operation, name, printer("chuiAppIcon $operation($name)"))
			runLooper()
		}
	}

	private fun tabBar() {
		val icon = "src/main/res/drawable/icon_%s.png"
		// Each tab shows the default icon unselected and its own colour's icon when selected. The
		// paths are relative to the project directory.
		val list = JSONArray(listOf("Home" to "default", "Live" to "red", "Me" to "blue").map { (text, colour) ->
			JSONObject().put("text", text).put("iconPath", icon.format("default")).put("selectedIconPath", icon.format(colour))
		})
		// Registered before the bar is shown, so the tap below reaches it.
		setCustomTabBarChangeCallbackByJs(printer("chuiCustomTabbar change callback, index"))
		showCustomTabBarByJs(JSONObject().put("list", list).put("current", 0).put("selectedColor", "#E53935").toString())
		runLooper()
		val content = activity.findViewById<ViewGroup>(android.R.id.content)
		// The content root of the plain PandoraEntry is empty before the show, so its first child
		// is the bar.
		val bar = content.getChildAt(0)
		println("chuiCustomTabbar shown: ${content.childCount} bar, visibility ${bar.visibility}")
		println("chuiCustomTabbar tap on tab 2")
		// Tabs are tagged with their Int index. Tapping tab 2 fires the change callback with 2.
		bar.findViewWithTag<View>(2).performClick()
		// Moves the selection without firing the change callback.
		setCustomTabBarActiveByJs(1)
		println("chuiCustomTabbar setActive(1): tab 1 selected = ${bar.findViewWithTag<View>(1).isSelected}")
		setCustomTabBarHiddenByJs(true)
		println("chuiCustomTabbar hidden: visibility ${bar.visibility}")
		setCustomTabBarHiddenByJs(false)
		println("chuiCustomTabbar shown again: visibility ${bar.visibility}")
		val generation = getCustomTabBarGenerationByJs()
		// Nothing runs between reading the generation and this call, so the bar goes GONE. Any bar
		// call in between would leave it visible.
		hideCustomTabBarIfGenerationUnchangedByJs(generation)
		println("chuiCustomTabbar hideIfGenerationUnchanged($generation): visibility ${bar.visibility}")
		println("chuiCustomTabbar blur status -> ${getCustomTabBarBlurStatusByJs()}")
		println("chuiCustomTabbar isLiquidGlassEnabled -> ${isLiquidGlassEnabledByJs()}")
		removeCustomTabBarByJs()
		println("chuiCustomTabbar removed: ${content.childCount} views left in the content root")
	}

	private fun livePlayer() {
		val page = object : UniSDKInstance(activity) {
			// The component's $emit calls land here, so every player event is printed.
			override fun fireEvent(type: String, data: Any?) = println("txLivePlayer \$emit $type -> $data")
		}
		val player = TxLivePlayerComponent(page, AbsVContainer<View>(), AbsComponentData<View>())
		player.`$init`()
		player.componentSetSrc("rtmp://localhost/live/example")
		player.componentSetAutoplay(true)
		// setLicence always refuses here, so autoplay ends in an error event with code -5 rather
		// than playback.
		player.componentSetLicenseUrl("https://localhost/example.licence")
		player.componentSetLicenseKey("example-key")
		player.componentSetCornerRadius(12)
		// The render view is a touch-catching container holding the rounded texture, which takes
		// the corner radius in dp.
		val view = player.NVLoad() as ViewGroup
		println("txLivePlayer render view created: ${view.javaClass.simpleName} holding ${view.getChildAt(0).javaClass.simpleName}")
		activity.addContentView(view, ViewGroup.LayoutParams(640, 360))
		runLooper()
		player.NVLoaded()
		// A start requested before layout waits for NVLayouted. The looper run after it delivers
		// the licence refusal.
		player.NVLayouted()
		runLooper()
		for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
			// Down, move and up at (100, 80) come back from drainTouchEvents as start, move and
			// end, and draining empties the queue.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 80f, 0))
		}
		println("txLivePlayer drainTouchEvents -> ${player.drainTouchEvents()}")
		player.pause()
		player.resume()
		player.setPlayerMuted(true)
		player.setPlayerObjectFit("cover")
		player.stop()
		// Unload clears the status timers and destroys the player, which takes the texture out, so
		// the view then holds 0 children.
		player.NVBeforeUnload()
		println("txLivePlayer unloaded: render view holds ${view.childCount} views")
	}
}
