/*
 * Recognizer contract: file recognition, a recorder listener that can be set and cleared, recorder
 * start and stop, and dispose.
 */
package uts.sdk.modules.limeSherpaOnnx

interface LimeSherpaOnnxRecognizer {
	fun recognizeFile(options: LimeRecognizeFileOptions): Unit
	fun onRecorder(callback: (result: LimeRecognizeResult) -> Unit): Unit
	fun offRecorder(): Unit
	fun startRecorder(options: LimeStartRecorderOptions): Unit
	fun stopRecorder(): Unit
	fun dispose(): Unit
}
