package uts.sdk.modules.xwqTtsSpeaker

import io.dcloud.uts.UTSObject

/**
 * Every speech event carries the id of the utterance that it belongs to.
 */
open class SpeechEvent(
	open var utteranceId: String? = null,
) : UTSObject()
