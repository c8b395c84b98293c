/*
 * Checks the app-icon plugin against a Robolectric host. Each case starts PandoraEntry and hands
 * it to UTSAndroid. call() then runs appIconCallByJs, idles the main looper and parses the one
 * JSON string the callback returns, which carries ok plus either data or error.code. Icon state is
 * read back from the PackageManager's enabled settings for the launcher entry and the AppIcon
 * aliases of package uts.chui.app, so a switch is checked on the components as well as in the
 * reply.
 */
package uts.sdk.modules.chuiAppIcon

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.PandoraEntry
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
	private lateinit var packageManager: PackageManager

	@Before
	fun startHost() {
		val activity = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()
		UTSAndroid.uniActivity = activity
		packageManager = activity.packageManager
	}

	private fun call(operation: String, name: String = ""): JSONObject {
		val results = mutableListOf<String>()
		appIconCallByJs(operation, name, object : UTSCallback() {
			override fun invoke(vararg args: Any?) {
				results.add(args.single() as String)
			}
		})
		shadowOf(Looper.getMainLooper()).idle()
		// single() fails the test when the callback ran zero times or more than once, so every
		// operation must answer exactly once, after the looper has run.
		return JSONObject(results.single())
	}

	private fun enabledState(name: String) =
		packageManager.getComponentEnabledSetting(ComponentName("uts.chui.app", name))

	@Test
	fun isSupportedWithTheShippedAliases() {
		assertEquals("""{"ok":true,"data":true}""", call("isSupported").toString())
	}

	@Test
	fun availableIconsListDefaultThenSortedAliases() {
		// The default comes first, then the alias names in alphabetical order, which puts blue
		// before red.
		assertEquals("""["default","blue","red"]""", call("getAvailableIcons").getJSONArray("data").toString())
	}

	@Test
	fun currentIconIsDefaultAtInstall() {
		assertEquals("default", call("getCurrentIcon").getString("data"))
	}

	@Test
	fun setIconSwitchesTheLauncherComponentsAndBack() {
		assertEquals("""{"name":"red","changed":true}""", call("setIcon", "red").getJSONObject("data").toString())
		assertEquals("red", call("getCurrentIcon").getString("data"))
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState("uts.chui.app.AppIconRed"))
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState("io.dcloud.PandoraEntry"))
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState("uts.chui.app.AppIconBlue"))

		assertEquals("""{"name":"default","changed":true}""", call("setIcon", "default").getJSONObject("data").toString())
		assertEquals("default", call("getCurrentIcon").getString("data"))
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState("uts.chui.app.AppIconRed"))
	}

	@Test
	fun errorsAndUnchangedResults() {
		val unknownIcon = call("setIcon", "green")
		assertEquals(false, unknownIcon.getBoolean("ok"))
		assertEquals("ICON_NOT_FOUND", unknownIcon.getJSONObject("error").getString("code"))
		assertEquals("INVALID_ARGUMENT", call("rename", "red").getJSONObject("error").getString("code"))
		// Setting the icon that is already current is not an error: it answers ok with changed
		// false.
		assertEquals("""{"name":"default","changed":false}""", call("setIcon", "default").getJSONObject("data").toString())
	}

	@Test
	fun currentIconIsNullWhenTwoLauncherComponentsAreEnabled() {
		// Enabling Blue next to the default entry leaves two launcher components on, and
		// getCurrentIcon then answers null rather than picking one.
		packageManager.setComponentEnabledSetting(
			ComponentName("uts.chui.app", "uts.chui.app.AppIconBlue"),
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP
		)
		assertEquals(JSONObject.NULL, call("getCurrentIcon").get("data"))
	}
}
