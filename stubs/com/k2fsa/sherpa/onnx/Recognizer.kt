// Stand-in for the sherpa-onnx recognizers, whose JVM packages and model weights no registry here
// serves. In place of the neural model, each voiced stretch of the audio becomes the token whose id
// is that stretch's frequency in hundreds of Hz (300 Hz gives id 3), read from the tokens file.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

/** A stretch is voiced where the RMS of its 10 ms frames passes this. */
internal const val SPEECH_RMS = 0.01

internal fun isSpeech(samples: FloatArray, from: Int, to: Int): Boolean {
	var sum = 0.0
	for (i in from until to) sum += samples[i] * samples[i]
	return to > from && Math.sqrt(sum / (to - from)) > SPEECH_RMS
}

/** The voiced stretches of the samples, as [start, end) ranges. */
internal fun voicedStretches(samples: FloatArray, sampleRate: Int): List<IntRange> {
	val frame = sampleRate / 100
	val stretches = ArrayList<IntRange>()
	var start = -1
	var at = 0
	while (at + frame <= samples.size) {
		val voiced = isSpeech(samples, at, at + frame)
		if (voiced && start < 0) start = at
		if (!voiced && start >= 0) {
			stretches.add(start until at)
			start = -1
		}
		at += frame
	}
	if (start >= 0) stretches.add(start until at)
	return stretches
}

/** The tokens file holds one "symbol id" a line. */
internal fun readTokens(path: String): Map<Int, String> = File(path).readLines().mapNotNull {
	val parts = it.trim().split(Regex("\\s+"))
	parts.getOrNull(1)?.toIntOrNull()?.let { id -> id to parts[0] }
}.toMap()

internal fun transcribe(samples: FloatArray, sampleRate: Int, tokens: Map<Int, String>): String =
	voicedStretches(samples, sampleRate).joinToString("") { stretch ->
		var crossings = 0
		for (i in stretch.first + 1..stretch.last) if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++
		val hertz = crossings / 2.0 * sampleRate / (stretch.last + 1 - stretch.first)
		tokens[Math.round(hertz / 100).toInt()] ?: ""
	}

/** The samples that a stream has been given, and their rate. */
open class SampleStream {
	internal var samples = FloatArray(0)
	internal var sampleRate = 16000

	fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
		this.samples += samples
		this.sampleRate = sampleRate
	}
}

class OfflineRecognizerResult(val text: String)

class OfflineStream : SampleStream() {
	internal var text = ""
}

class OfflineRecognizer(assetManager: AssetManager?, config: OfflineRecognizerConfig) {
	private val tokens = readTokens(config.modelConfig.tokens)

	fun createStream(): OfflineStream = OfflineStream()
	fun decode(stream: OfflineStream) {
		stream.text = transcribe(stream.samples, stream.sampleRate, tokens)
	}
	fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)
	fun release() {}
}

class OnlineRecognizerResult(val text: String)

/** Holds the current utterance: the samples since the last reset, of which decoded have been decoded. */
class OnlineStream : SampleStream() {
	internal var decoded = 0
	internal var finished = false

	/** No more samples follow, so the last chunk may be shorter than the others. */
	fun inputFinished() {
		finished = true
	}
}

class OnlineRecognizer(assetManager: AssetManager?, config: OnlineRecognizerConfig) {
	private val tokens = readTokens(config.modelConfig.tokens)

	fun createStream(): OnlineStream = OnlineStream()
	/** A chunk of 0.1 s is decoded a call; a shorter rest only once the input is finished. */
	fun isReady(stream: OnlineStream): Boolean =
		stream.samples.size - stream.decoded >= stream.sampleRate / 10 || (stream.finished && stream.decoded < stream.samples.size)
	fun decode(stream: OnlineStream) {
		stream.decoded = minOf(stream.decoded + stream.sampleRate / 10, stream.samples.size)
	}
	fun getResult(stream: OnlineStream): OnlineRecognizerResult =
		OnlineRecognizerResult(transcribe(stream.samples.copyOf(stream.decoded), stream.sampleRate, tokens))

	/** An endpoint is 1.2 s of silence that follows speech. */
	fun isEndpoint(stream: OnlineStream): Boolean {
		val speech = voicedStretches(stream.samples.copyOf(stream.decoded), stream.sampleRate).lastOrNull() ?: return false
		return stream.decoded - speech.last - 1 >= 1.2 * stream.sampleRate
	}
	fun reset(stream: OnlineStream) {
		stream.samples = FloatArray(0)
		stream.decoded = 0
		stream.finished = false
	}
	fun release() {}
}
