package uts.sdk.modules.xwqTtsSpeaker

import io.dcloud.uts.UTSObject

/**
 * What fail receives: a type ("error") and a message.
 */
open class Info(
	open var type: String,
	open var message: String,
) : UTSObject()
