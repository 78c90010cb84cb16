// Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: the members that
// the plug-ins call, with JavaScript's behaviour for arrays, maps, numbers and promises.
package io.dcloud.uts

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A JavaScript function handed to native code; fnJS caches a native wrapper of it. */
open class UTSCallback(private val fn: (Array<out Any?>) -> Any?) {
	open var fnJS: Any? = null
	open fun invoke(vararg args: Any?): Any? = fn(args)
}

open class UTSArray<E> : ArrayList<E>() {
	val length: Number get() = size
	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}
	fun includes(item: E): Boolean = contains(item)
	fun join(separator: String = ","): String = joinToString(separator)
	fun slice(): UTSArray<E> = UTSArray<E>().also { it.addAll(this) }
	operator fun set(index: Number, value: E) {
		set(index.toInt(), value)
	}
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }

/** Built from [key, value] pairs, as `new Map([[k, v], ...])`. */
open class Map<K, V>(entries: UTSArray<out UTSArray<*>>) {
	private val map = LinkedHashMap<K, V>()
	init {
		@Suppress("UNCHECKED_CAST")
		entries.forEach { map[it[0] as K] = it[1] as V }
	}
	fun get(key: K): V? = map[key]
}

// JavaScript numbers are doubles: arithmetic is floating, and a whole number prints without ".0".
operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()
operator fun Number.plus(other: String?): String = toString(10) + other
operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.inc(): Number = toDouble() + 1
fun Number.toString(radix: Number): String {
	val d = toDouble()
	return if (d % 1.0 == 0.0) java.lang.Long.toString(d.toLong(), radix.toInt()) else d.toString()
}

object Math {
	fun max(vararg values: Number): Number = values.maxOf { it.toDouble() }
	fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
}

object Date {
	fun now(): Number = System.currentTimeMillis()
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

/**
 * A promise: settled once, then handlers run with its value; a handler that throws rejects the
 * promise that then returns, so catch sees it.
 */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any) -> Unit) -> Unit) {
	private var settled = false
	private var value: Any? = null
	private var rejected = false
	private val waiting = ArrayList<() -> Unit>()

	init {
		try {
			executor({ settle(it, false) }, { settle(it, true) })
		} catch (e: Throwable) {
			settle(e, true)
		}
	}

	private fun settle(result: Any?, failed: Boolean) {
		if (settled) return
		settled = true
		value = result
		rejected = failed
		waiting.forEach { it() }
	}

	private fun <R> chain(onResolved: ((T) -> R)?, onRejected: ((Any) -> R)?): UTSPromise<R> = UTSPromise { resolve, reject ->
		val run = {
			try {
				@Suppress("UNCHECKED_CAST")
				when {
					!rejected && onResolved != null -> resolve(onResolved(value as T))
					rejected && onRejected != null -> resolve(onRejected(value!!))
					rejected -> reject(value!!)
					else -> resolve(value as R)
				}
			} catch (e: Throwable) {
				reject(e)
			}
		}
		if (settled) run() else waiting.add(run)
	}

	fun then(onResolved: (T) -> Unit): UTSPromise<Unit> = chain(onResolved, null)
	fun catch(onRejected: (Any) -> Unit): UTSPromise<Unit> = chain(null, onRejected)
}
