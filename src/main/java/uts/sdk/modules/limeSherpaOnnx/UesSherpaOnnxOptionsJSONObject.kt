/*
 * Holds a set of optional configuration values as open, nullable properties on a UTSJSONObject
 * subclass. Every field starts as null until a caller assigns it.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

 open  class UesSherpaOnnxOptionsJSONObject: UTSJSONObject() {open var modelPath: String? = null
open var model: String? = null
open var encoder: String? = null
open var decoder: String? = null
open var joiner: String? = null
open var preprocessor: String? = null
open var uncachedDecoder: String? = null
open var cachedDecoder: String? = null
open var tokens: String? = null
open var tokensPath: String? = null
open var vad: String? = null
open var vadModelPath: String? = null
open var provider: String? = null
/**
 * Typed as Number, so both integer and fractional values fit, and each reader chooses the concrete
 * type.
 */
open var sampleRate: Number? = null
open var numThreads: Number? = null
open var modelType: String? = null
open var mode: String? = null
open var enableVad: Boolean? = null
open var success: UTSCallback? = null
open var fail: UTSCallback? = null
}
