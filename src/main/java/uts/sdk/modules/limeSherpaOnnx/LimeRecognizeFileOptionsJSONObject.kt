/*
 * JSON form of the recognizeFile options; reading audioPath before it is set throws, because it is
 * lateinit.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeRecognizeFileOptionsJSONObject : UTSJSONObject() {
	open var minDurationForVad: Number? = null
	open lateinit var audioPath: String
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
