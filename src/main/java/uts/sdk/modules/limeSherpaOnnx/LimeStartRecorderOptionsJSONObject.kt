/*
 * JSON form of the startRecorder options, holding the two callbacks as UTSCallback.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeStartRecorderOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
