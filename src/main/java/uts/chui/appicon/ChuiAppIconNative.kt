/*
 * Switches the app's launcher icon at runtime by turning on exactly one launcher entry: either the
 * default entry activity or one of its activity aliases tagged with an icon-name meta-data key.
 * Each request is posted to the main thread. There the package's activities are read and checked
 * into an IconRegistry, and then the named operation runs against it. The outcome goes to the
 * callback as a JSON string holding ok and either data or an error code and message. A switch
 * saves the previous component states, applies the new ones, reads them back to verify, and rolls
 * back on any failure.
 */
package uts.chui.appicon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

object ChuiAppIconNative {
	private const val META_KEY = "chui.appIcon.name"
	private const val DEFAULT_ICON = "default"
	private const val ENTRY_ACTIVITY = "io.dcloud.PandoraEntry"

	@JvmStatic
	fun call(context: Context?, operation: String, name: String, callback: (String) -> Unit) {
		// Everything, including the callback, runs on the main looper, whichever thread calls
		// this.
		Handler(Looper.getMainLooper()).post {
			val result = try {
				if (context == null) throw IconFailure("UNSUPPORTED", "原生应用上下文不可用")
				val data = if (operation == "isSupported") {
					// Configuration errors report false rather than an error; a registry that
					// loads has at least one alternative, so this is true whenever loading
					// succeeds.
					runCatching { registry(context).names.size > 1 }.getOrDefault(false)
				} else {
					// The registry is validated before the operation name is checked
					val registry = registry(context)
					when (operation) {
						"getAvailableIcons" -> JSONArray(registry.names)
						"getCurrentIcon" ->
							current(context, registry)
								?: JSONObject.NULL
						"setIcon" -> change(context, registry, name)
						else -> throw IconFailure("INVALID_ARGUMENT", "未知图标操作")
					}
				}
				JSONObject().put("ok", true).put("data", data).toString()
			} catch (e: Exception) {
				// Exceptions other than IconFailure, such as a missing package or drawable
				// resource, are reported with the code NATIVE_ERROR.
				JSONObject()
					.put("ok", false)
					.put(
						"error",
						JSONObject()
							.put(
								"code",
								(e as? IconFailure)?.code ?: "NATIVE_ERROR"
							)
							.put(
								"message",
								e.message ?: "图标操作失败"
							)
					)
					.toString()
			}
			callback(result)
		}
	}

	private data class IconRegistry(
		val entry: ActivityInfo,
		val alternatives: Map<String, ActivityInfo>
	) {
		/**
		 * Example: aliases named red and blue give [default, blue, red].
		 */
		val names: List<String> get() = listOf(DEFAULT_ICON) + alternatives.keys.sorted()
	}

	/**
	 * code becomes the error code in the JSON result; the message becomes its message.
	 */
	private class IconFailure(val code: String, message: String) : Exception(message)

	private fun registry(context: Context): IconRegistry {
		val pm = context.packageManager
		/**
		 * Disabled components are included so that aliases switched off earlier are still found.
		 */
		val activities =
			pm.getPackageInfo(
				context.packageName,
				PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS
			).activities.orEmpty()
		val entry =
			activities.firstOrNull {
				// The entry must be the real activity, not an alias of it.
				value -> value.name == ENTRY_ACTIVITY && value.targetActivity == null
			} ?: throw IconFailure("CONFIGURATION_ERROR", "未找到 DCloud 默认桌面入口")
		val alternatives = linkedMapOf<String, ActivityInfo>()
		for (activity in activities) {
			val name =
				activity.metaData?.getString(META_KEY)
					?: continue
			// Any invalid or duplicate alias fails the whole registry rather than being skipped.
			if (name.isBlank() ||
				name == DEFAULT_ICON ||
				alternatives.containsKey(name) ||
				activity.targetActivity != ENTRY_ACTIVITY ||
				!activity.exported
			) throw IconFailure("CONFIGURATION_ERROR", "图标 alias 配置无效或重名: $name")
			if (activity.icon == 0) throw IconFailure("CONFIGURATION_ERROR", "图标未配置: $name")
			// The drawable is loaded only so that a missing icon resource throws here, before any
			// state changes.
			context.resources.getDrawable(activity.icon, context.theme)
			alternatives[name] = activity
		}
		if (alternatives.isEmpty()) throw IconFailure("CONFIGURATION_ERROR", "未配置备用桌面图标，请重新打包")
		val launcher =
			pm.queryIntentActivities(
				Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName),
				PackageManager.MATCH_DISABLED_COMPONENTS
			).map { item -> item.activityInfo.name }.toSet()
		/**
		 * Launcher activities, including disabled ones, must be exactly the aliases plus the
		 * entry; one extra launcher activity without the meta key makes this throw.
		 */
		if (launcher != alternatives.values.map { item ->
				item.name
			}.toSet() + entry.name
		) throw IconFailure("CONFIGURATION_ERROR", "默认入口或图标 alias 与最终 Manifest 不一致")
		/**
		 * Sorting by name fixes the iteration order of alternatives.
		 */
		return IconRegistry(entry, alternatives.toSortedMap())
	}

	private fun component(context: Context, activity: ActivityInfo) =
		ComponentName(context.packageName, activity.name)

	/**
	 * In the DEFAULT state the manifest's enabled flag decides; every explicit state other than
	 * ENABLED counts as off.
	 */
	private fun enabled(context: Context, activity: ActivityInfo) =
		when (context.packageManager.getComponentEnabledSetting(component(context, activity))) {
			PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
				activity.enabled
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
			else -> false
		}

	private fun current(context: Context, icons: IconRegistry): String? {
		val defaultEnabled = enabled(context, icons.entry)
		val enabledAlternatives =
			icons.alternatives.filterValues { value ->
				enabled(context, value)
			}.keys
		// A current icon exists only when exactly one entry is on; for example, default plus one
		// enabled alias returns null.
		if (defaultEnabled && enabledAlternatives.isEmpty()) return DEFAULT_ICON
		if (!defaultEnabled && enabledAlternatives.size == 1) return enabledAlternatives.first()
		return null
	}

	private fun change(context: Context, icons: IconRegistry, name: String): JSONObject {
		if (name != DEFAULT_ICON && !icons.alternatives.containsKey(name)) throw IconFailure(
			"ICON_NOT_FOUND",
			"安装包未内置图标: $name"
		)
		// Asking for the icon already shown changes nothing and reports changed false.
		if (current(context, icons) == name) return JSONObject()
			.put("name", name)
			.put("changed", false)
		val pm = context.packageManager
		val all = listOf(icons.entry) + icons.alternatives.values
		// Raw settings, DEFAULT included, are kept so a rollback restores exactly what was there.
		val previous =
			all.associate { value ->
				component(
					context, value
				) to pm.getComponentEnabledSetting(component(context, value))
			}
		// Insertion order enables the chosen entry before disabling the others, so a per-component
		// apply never leaves every entry disabled.
		val targets = linkedMapOf<ComponentName, Int>()
		if (name == DEFAULT_ICON) {
			targets[component(
				context,
				icons.entry
			)] = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			for (value in icons.alternatives.values) {
				targets[component(
					context, value
				)] = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
			}
		} else {
			val target = icons.alternatives.getValue(name)
			targets[component(
				context, target
			)] = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			for (value in icons.alternatives.filterKeys { key -> key != name }.values) {
				targets[component(
					context, value
				)] = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
			}
			targets[component(
				context,
				icons.entry
			)] = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
		}
		try {
			applyStates(pm, targets)
			// The states are read back, because the apply calls themselves do not confirm the
			// result.
			if (current(context, icons) != name) {
				throw IconFailure("SWITCH_FAILED", "切换后入口状态不一致")
			}
		} catch (e: Exception) {
			// Restore previously enabled components before previously disabled ones
			val rollback =
				previous.entries.sortedBy { entry ->
					val value = all.first { candidate -> component(context, candidate) == entry.key }
					// false sorts before true, so entries that were effectively enabled, by an
					// explicit ENABLED or by DEFAULT with the manifest flag on, are restored
					// first.
					entry.value != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
						(entry.value != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || !value.enabled)
				}
			// restored only means the calls did not throw; the resulting states are not checked.
			val restored = runCatching { applyStates(pm, rollback.associate { it.key to it.value }) }.isSuccess
			// If nothing is left enabled, the default entry is forced on so the app keeps a
			// launcher icon, and errors from doing so are ignored.
			if (!enabled(context, icons.entry) &&
				icons.alternatives.values.none { value -> enabled(context, value) }
			) runCatching {
				pm.setComponentEnabledSetting(
					component(context, icons.entry),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP
				)
			}
			throw IconFailure(
				if (restored) "SWITCH_FAILED" else "ROLLBACK_FAILED",
				e.message ?: "图标切换失败"
			)
		}
		return JSONObject().put("name", name).put("changed", true)
	}

	private fun applyStates(pm: PackageManager, states: Map<ComponentName, Int>) {
		// API 33 and later apply all states in one batch call; older versions set them one by one
		// in map order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pm.setComponentEnabledSettings(
				states.map { (name, state) ->
					PackageManager.ComponentEnabledSetting(
						name, state, PackageManager.DONT_KILL_APP
					)
				}
			)
		} else {
			for ((name, state) in states) {
				pm.setComponentEnabledSetting(
					name,
					state,
					PackageManager.DONT_KILL_APP
				)
			}
		}
	}
}
