/*
 * Typed options for recognizeFile: the required audio path, an optional VAD duration threshold,
 * and result or failure callbacks.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeRecognizeFileOptions(
	open var minDurationForVad: Number? = null,
	@JsonNotNull
	open var audioPath: String,
	open var success: ((result: LimeRecognizeResult) -> Unit)? = null,
	open var fail: ((res: LimeSherpaOnnxFail) -> Unit)? = null,
) : UTSObject()
