// Stand-in for the sherpa-onnx engine's WAV reader, whose JVM packages no registry here serves:
// reads a 16-bit PCM mono WAV file.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WaveData(val samples: FloatArray, val sampleRate: Int)

object WaveReader {
	/** Samples in [-1, 1) and the sample rate of a 16-bit PCM mono WAV file. */
	fun readWave(filename: String): WaveData {
		val bytes = File(filename).readBytes()
		val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "not a WAV file: $filename" }
		var sampleRate = 0
		var pos = 12
		while (pos + 8 <= bytes.size) {
			val chunk = String(bytes, pos, 4)
			val size = buffer.getInt(pos + 4)
			val body = pos + 8
			if (chunk == "fmt ") {
				require(buffer.getShort(body).toInt() == 1 && buffer.getShort(body + 2).toInt() == 1 && buffer.getShort(body + 14).toInt() == 16) {
					"only 16-bit PCM mono is read: $filename"
				}
				sampleRate = buffer.getInt(body + 4)
			} else if (chunk == "data") {
				val count = minOf(size, bytes.size - body) / 2
				return WaveData(FloatArray(count) { buffer.getShort(body + 2 * it) / 32768f }, sampleRate)
			}
			pos = body + size + (size and 1)
		}
		throw IllegalArgumentException("no data chunk: $filename")
	}
}
