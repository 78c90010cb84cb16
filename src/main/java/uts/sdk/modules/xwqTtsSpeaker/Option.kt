package uts.sdk.modules.xwqTtsSpeaker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * content is required; the engine, rate, pitch and every callback may be omitted.
 */
open class Option(
	@JsonNotNull
	open var content: String,
	open var enginesName: String? = null,
	open var speechRate: Number? = null,
	open var pitch: Number? = null,
	open var onStart: ((res: SpeechEvent) -> Unit)? = null,
	open var onEnd: ((res: SpeechEvent) -> Unit)? = null,
	open var onError: ((res: SpeechEvent) -> Unit)? = null,
	open var onBoundary: ((res: SpeechEvent) -> Unit)? = null,
	open var fail: ((res: Info) -> Unit)? = null,
) : UTSObject()
