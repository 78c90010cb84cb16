/*
 * Builds a failure from a code alone; the message is MyAPIErrors' entry, or empty when the code is
 * unknown.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uniapp.UniError

open class LimeSherpaOnnxFailImpl : UniError, LimeSherpaOnnxFail {
	constructor(errCode : Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		this.errMsg = MyAPIErrors.get(errCode).orEmpty()
	}
}
