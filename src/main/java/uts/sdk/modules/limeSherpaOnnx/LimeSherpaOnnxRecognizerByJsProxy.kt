/*
 * Exposes a recognizer to JavaScript, forwarding each call to the instance given to the
 * constructor. Each ByJs method converts JSON options into the typed options and wraps the
 * UTSCallback success and fail handlers in Kotlin lambdas. onRecorderByJs caches its wrapper in
 * callback.fnJS. Passing the same callback again therefore hands the recognizer the identical
 * function object.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.UTSCallback

open class LimeSherpaOnnxRecognizerByJsProxy {
	open lateinit var __instance: LimeSherpaOnnxRecognizer
	open fun recognizeFileByJs(options: LimeRecognizeFileOptionsJSONObject) {
		__instance.recognizeFile(LimeRecognizeFileOptions(minDurationForVad = options.minDurationForVad, audioPath = options.audioPath, success = fun(result) {
			options.success?.invoke(result)
		}, fail = fun(res) {
			options.fail?.invoke(res)
		}))
	}
	open fun onRecorderByJs(callback: UTSCallback) {
		// Wrap the JS callback once and reuse the same function on later calls
		__instance.onRecorder((if (callback.fnJS != null) {
			callback.fnJS
		} else {
			callback.fnJS = fun(result: LimeRecognizeResult): Unit {
				callback.invoke(result)
			}
			callback.fnJS
		}) as (result: LimeRecognizeResult) -> Unit)
	}
	open fun offRecorderByJs() {
		__instance.offRecorder()
	}
	/**
	 * Only the callbacks are carried over, since LimeStartRecorderOptionsJSONObject declares no
	 * other fields.
	 */
	open fun startRecorderByJs(options: LimeStartRecorderOptionsJSONObject) {
		__instance.startRecorder(LimeStartRecorderOptions(success = fun() {
			options.success?.invoke()
		}, fail = fun(res) {
			options.fail?.invoke(res)
		}))
	}
	open fun stopRecorderByJs() {
		__instance.stopRecorder()
	}
	open fun disposeByJs() {
		__instance.dispose()
	}
	constructor(ins : LimeSherpaOnnxRecognizer){
		this.__instance = ins
	}
}
