// Stand-in for the sherpa-onnx voice activity detector (Silero), whose JVM packages and model
// weights no registry here serves: it finds speech by energy instead of by the model.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class SpeechSegment(val start: Int, val samples: FloatArray)

/**
 * A window is speech when its RMS passes SPEECH_RMS. A segment closes after minSilenceDuration of
 * silence, and is dropped when shorter than minSpeechDuration. Silero runs at 16 kHz.
 */
class Vad(assetManager: AssetManager?, config: VadModelConfig) {
	private val window = config.sileroVadModelConfig.windowSize
	private val minSilence = (config.sileroVadModelConfig.minSilenceDuration * 16000).toInt()
	private val minSpeech = (config.sileroVadModelConfig.minSpeechDuration * 16000).toInt()
	private val segments = ArrayDeque<SpeechSegment>()
	private var pending = FloatArray(0)
	private var consumed = 0
	private var current: FloatArray? = null
	private var start = 0
	private var silence = 0

	fun acceptWaveform(samples: FloatArray) {
		pending += samples
		var at = 0
		while (pending.size - at >= window) {
			val speech = isSpeech(pending, at, at + window)
			if (speech && current == null) {
				current = FloatArray(0)
				start = consumed + at
			}
			if (current != null) {
				current = current!! + pending.copyOfRange(at, at + window)
				silence = if (speech) 0 else silence + window
				if (silence >= minSilence) close()
			}
			at += window
		}
		pending = pending.copyOfRange(at, pending.size)
		consumed += at
	}

	private fun close() {
		val speech = current!!.copyOf(current!!.size - silence)
		if (speech.size >= minSpeech) segments.addLast(SpeechSegment(start, speech))
		current = null
		silence = 0
	}

	fun empty(): Boolean = segments.isEmpty()
	fun front(): SpeechSegment = segments.first()
	fun pop() {
		segments.removeFirst()
	}
	fun flush() {
		if (current != null) close()
	}
	fun reset() {
		segments.clear()
		pending = FloatArray(0)
		consumed = 0
		current = null
		silence = 0
	}
	fun release() {}
}
