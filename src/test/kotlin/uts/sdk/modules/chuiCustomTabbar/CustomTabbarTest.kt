/*
 * Checks the custom tab bar plugin, whose ...ByJs functions keep one bar in state shared across
 * calls. startHost removes any bar left from an earlier case and registers a callback that records
 * each change index. showBar shows three tabs, idles the main looper so the bar is attached, and
 * returns the content root's first child. Tabs are found through their Int index tag. The cases
 * cover selection, hiding, removal, the generation check, blur status and configs that do not
 * parse.
 */
package uts.sdk.modules.chuiCustomTabbar

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.dcloud.PandoraEntry
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomTabbarTest {
	private lateinit var content: FrameLayout
	private val changes = mutableListOf<Any?>()

	private fun config(current: Int, vararg texts: String) = JSONObject()
		.put("current", current)
		.put("list", JSONArray(texts.map { text ->
			JSONObject().put("text", text)
				.put("iconPath", "src/main/res/drawable/icon_default.png")
				.put("selectedIconPath", "src/main/res/drawable/icon_red.png")
		}))
		.toString()

	@Before
	fun startHost() {
		val activity = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()
		UTSAndroid.uniActivity = activity
		content = activity.findViewById(android.R.id.content)
		// Without this a bar from the case before would be kept, because a second show reuses the
		// existing bar, as the last case shows.
		removeCustomTabBarByJs()
		setCustomTabBarChangeCallbackByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?) {
				changes.add(args.single())
			}
		})
	}

	private fun showBar(current: Int = 0): View {
		showCustomTabBarByJs(config(current, "Home", "Live", "Me"))
		idle()
		return content.getChildAt(0)
	}

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	private fun item(bar: View, index: Int): View = bar.findViewWithTag(index)

	private fun selected(bar: View) = (0..2).filter { index -> item(bar, index).isSelected }

	@Test
	fun showAddsTheBarAtTheBottomWithTheCurrentItemSelected() {
		val bar = showBar(current = 1)
		assertEquals(1, content.childCount)
		assertEquals(Gravity.BOTTOM, (bar.layoutParams as FrameLayout.LayoutParams).gravity)
		assertEquals(listOf(1), selected(bar))
		// The three items carry tags 0 to 2, so a missing tag 3 shows that no extra item was
		// built.
		assertEquals(null, bar.findViewWithTag<View>(3))
	}

	@Test
	fun tappingAnotherTabFiresTheChangeCallback() {
		val bar = showBar()
		item(bar, 2).performClick()
		assertEquals(listOf<Any?>(2), changes)
		assertEquals(listOf(2), selected(bar))
		// Tapping the tab that is already selected fires nothing, so the list still holds the
		// single 2.
		item(bar, 2).performClick()
		assertEquals(listOf<Any?>(2), changes)
	}

	@Test
	fun setActiveMovesTheSelection() {
		val bar = showBar()
		setCustomTabBarActiveByJs(1)
		assertEquals(listOf(1), selected(bar))
		// Index 5 is out of range for three tabs and is ignored, so 1 stays selected. setActive
		// never reaches the change callback.
		setCustomTabBarActiveByJs(5)
		assertEquals(listOf(1), selected(bar))
		assertTrue(changes.isEmpty())
	}

	@Test
	fun hiddenAndShownAgain() {
		val bar = showBar()
		setCustomTabBarHiddenByJs(true)
		assertEquals(View.GONE, bar.visibility)
		setCustomTabBarHiddenByJs(false)
		assertEquals(View.VISIBLE, bar.visibility)
	}

	@Test
	fun removeTakesTheBarOffTheContentRoot() {
		showBar()
		removeCustomTabBarByJs()
		assertEquals(0, content.childCount)
		assertEquals("not_initialized", JSONObject(getCustomTabBarBlurStatusByJs()).getString("state"))
	}

	@Test
	fun hideIfGenerationUnchangedHidesOnlyWithoutACallBetween() {
		val bar = showBar()
		// The generation is read before setActive. setActive moves it on, so hiding with the stale
		// value does nothing, and only the current value hides the bar.
		val stale = getCustomTabBarGenerationByJs()
		setCustomTabBarActiveByJs(1)
		hideCustomTabBarIfGenerationUnchangedByJs(stale)
		assertEquals(View.VISIBLE, bar.visibility)
		hideCustomTabBarIfGenerationUnchangedByJs(getCustomTabBarGenerationByJs())
		assertEquals(View.GONE, bar.visibility)
	}

	@Test
	fun blurStatusIsActiveOnceShown() {
		assertEquals("not_initialized", JSONObject(getCustomTabBarBlurStatusByJs()).getString("state"))
		showBar()
		val status = JSONObject(getCustomTabBarBlurStatusByJs())
		assertEquals("active", status.getString("state"))
		assertTrue(status.getBoolean("realBlur"))
		assertEquals("eightbitlab.com.blurview.BlurView", status.getString("blurViewClass"))
	}

	@Test
	fun liquidGlassIsNotEnabled() {
		assertFalse(isLiquidGlassEnabledByJs())
	}

	@Test
	fun configThatDoesNotParseShowsNothing() {
		// The first config has no list and the second has a colour that does not parse. Both are
		// dropped without adding a view.
		showCustomTabBarByJs("""{"current":0}""")
		showCustomTabBarByJs("""{"list":[{"text":"Home"}],"color":"not a colour"}""")
		idle()
		assertEquals(0, content.childCount)
	}

	@Test
	fun secondShowReusesTheBarAndUpdatesOnlyVisibilityAndActiveIndex() {
		val bar = showBar()
		setCustomTabBarHiddenByJs(true)
		// A second show unhides the bar and moves it to index 2, but it keeps the three items it
		// was built with, so no tag 3 appears.
		showCustomTabBarByJs(config(2, "One", "Two", "Three", "Four"))
		assertEquals(1, content.childCount)
		assertSame(bar, content.getChildAt(0))
		assertEquals(View.VISIBLE, bar.visibility)
		assertEquals(listOf(2), selected(bar))
		assertEquals(null, bar.findViewWithTag<View>(3))
	}
}
