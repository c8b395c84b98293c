// Stand-in for the uni-app runtime's io.dcloud.uts.component.UTSComponent, which no registry
// serves: the base of a native component that the host creates and drives through its NV
// lifecycle. $watch keeps a watcher per property, $componentWatchDispatch calls it with the new
// value (and, for two parameters, the one before), $emit hands an event to the host's page.
package io.dcloud.uts.component

import android.content.Context
import android.view.View

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
	private val instance: UniSDKInstance,
	parent: AbsVContainer<out Any>,
	componentData: AbsComponentData<out Any>
) {
	private val watchers = HashMap<String, Function<*>>()
	private val previousValues = HashMap<String, Any?>()

	val `$androidContext`: Context?
		get() = instance.context

	abstract fun NVLoad(): T

	open fun NVLoaded() {}

	open fun NVLayouted() {}

	open fun NVBeforeUnload() {}

	open fun `$init`() {}

	fun `$watch`(name: String, callback: Function<*>) {
		watchers[name] = callback
		previousValues[name] = javaClass.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(this)
	}

	@Suppress("UNCHECKED_CAST")
	fun `$componentWatchDispatch`(name: String, value: Any?) {
		val previous = previousValues[name]
		previousValues[name] = value
		when (val watcher = watchers[name]) {
			is Function2<*, *, *> -> (watcher as (Any?, Any?) -> Unit)(value, previous)
			is Function1<*, *> -> (watcher as (Any?) -> Unit)(value)
		}
	}

	fun `$emit`(event: String, data: Any?) {
		instance.fireEvent(event, data)
	}
}
