/*
 * Recognition output: the full text plus a list of segment strings, both non-null.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class LimeRecognizeResult(
	@JsonNotNull
	open var text: String,
	@JsonNotNull
	open var segments: UTSArray<String>,
) : UTSObject()
