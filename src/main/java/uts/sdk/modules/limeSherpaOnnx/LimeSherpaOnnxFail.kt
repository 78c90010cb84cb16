/*
 * Failure type passed to fail callbacks, with errCode overridden as a mutable Number.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uniapp.IUniError

interface LimeSherpaOnnxFail : IUniError {
	override var errCode: Number
}
