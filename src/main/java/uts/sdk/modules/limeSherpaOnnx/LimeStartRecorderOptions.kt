/*
 * Typed options for startRecorder, holding only the success and fail callbacks.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.UTSObject

open class LimeStartRecorderOptions(
	open var success: (() -> Unit)? = null,
	open var fail: ((res: LimeSherpaOnnxFail) -> Unit)? = null,
) : UTSObject()
