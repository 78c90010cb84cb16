// Stand-in for the uni-app runtime's Android side (io.dcloud.uts), which no registry serves: the
// host hands in its activity; paths, background work and permissions answer from this machine.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import java.io.File
import java.util.concurrent.Executors

object UTSAndroid {
	/** The host app's activity, set by the host before it calls a plug-in. */
	var activity: Activity? = null

	fun getUniActivity(): Activity? = activity

	/** unifile:// is the app's own file space; a relative path is taken from the app's root (the working folder). */
	fun convert2AbsFullPath(path: String): String {
		if (path.startsWith("unifile://")) {
			return File(activity!!.filesDir, path.substring(10)).path
		}
		return File(path).absolutePath
	}

	fun getDispatcher(name: String?): UTSTaskDispatcher = UTSTaskDispatcher

	/** Answers from the permissions that the context already holds: success when all are, else fail with the refused ones. */
	fun requestSystemPermission(
		context: Activity,
		permissions: UTSArray<String>,
		success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
		fail: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit,
	) {
		val granted = UTSArray<String>()
		val denied = UTSArray<String>()
		permissions.forEach {
			if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) granted.push(it) else denied.push(it)
		}
		if (denied.isEmpty()) success(true, granted) else fail(false, denied)
	}
}

object UTSTaskDispatcher {
	private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

	fun async(task: (param: Any?) -> Unit, param: Any?) {
		pool.execute { task(param) }
	}
}

/** Keeps the native instances that JavaScript reaches by an integer handle. */
object UTSBridge {
	val instances = HashMap<Int, Any>()

	fun registerJavaScriptClassInstance(instance: Any): Int {
		synchronized(instances) {
			instances[instances.size + 1] = instance
			return instances.size
		}
	}
}
