// Stand-in for the uni-app runtime's script library in io.dcloud.uts (JSON, object literals, Map,
// Array, timers, Number operators and console), which no registry serves. Each does the real
// work: JSON text through org.json, JavaScript Map and Array behaviour, timers on the main looper.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

open class UTSJSONObject : LinkedHashMap<String, Any?>() {
	override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

object JSON {
	fun stringify(value: Any?): String = when (val json = JSONObject.wrap(value)) {
		null -> "null"
		is String -> JSONObject.quote(json)
		is Number -> JSONObject.numberToString(json)
		else -> json.toString()
	}

	fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

	private fun fromJson(value: Any?): Any? = when (value) {
		is JSONObject -> UTSJSONObject().apply { value.keys().forEach { key -> put(key, fromJson(value.get(key))) } }
		is JSONArray -> UTSArray<Any?>().apply { for (i in 0 until value.length()) add(fromJson(value.get(i))) }
		JSONObject.NULL -> null
		else -> value
	}
}

open class Map<K, V> : LinkedHashMap<K, V>() {
	fun set(key: K, value: V): Map<K, V> {
		put(key, value)
		return this
	}
}

open class UTSArray<T> : ArrayList<T>() {
	val length: Number get() = size

	operator fun get(index: Number): T = get(index.toInt())

	fun push(item: T): Number {
		add(item)
		return size
	}

	fun shift(): T? = if (isEmpty()) null else removeAt(0)

	fun slice(start: Number): UTSArray<T> = UTSArray<T>().also { it.addAll(subList(start.toInt().coerceIn(0, size), size)) }

	/**
	 * A negative start is clamped to 0 here, whereas JavaScript's slice and splice count it back
	 * from the end.
	 */
	fun splice(start: Number, deleteCount: Number): UTSArray<T> {
		val range = subList(start.toInt().coerceIn(0, size), (start.toInt() + deleteCount.toInt()).coerceIn(start.toInt(), size))
		val removed = UTSArray<T>().also { it.addAll(range) }
		range.clear()
		return removed
	}
}

private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, delay: Number): Number {
	val id = ++lastTimerId
	val runnable = Runnable {
		timers.remove(id)
		callback()
	}
	timers[id] = runnable
	Handler(Looper.getMainLooper()).postDelayed(runnable, delay.toLong())
	return id
}

fun clearTimeout(id: Number?) {
	val runnable = timers.remove(id?.toInt()) ?: return
	Handler(Looper.getMainLooper()).removeCallbacks(runnable)
}

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.plus(other: Number): Number {
	if (!isIntegral() || !other.isIntegral()) return toDouble() + other.toDouble()
	val sum = toLong() + other.toLong()
	return if (sum in Int.MIN_VALUE..Int.MAX_VALUE) sum.toInt() else sum
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Number#toString(radix) as in JavaScript; any other value gives its own text. */
fun Any?.toString(radix: Number): String {
	if (this !is Number) return toString()
	val value = toDouble()
	// For a fractional value the radix is ignored and decimal text comes back, where JavaScript
	// writes the fraction in that radix.
	return if (value == Math.floor(value) && !value.isInfinite()) java.lang.Long.toString(value.toLong(), radix.toInt()) else JSONObject.numberToString(this)
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
