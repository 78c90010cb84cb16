/*
 * Tests the lime-sherpa-onnx recognizer against the engine stub, which turns each voiced stretch
 * into the token with id equal to its frequency in hundreds of Hz. With the tokens file written in
 * host(), 300, 400 and 500 Hz therefore read as 三, 四 and 五. Every callback puts its answer into
 * one blocking queue: "loaded", a text with its segments, or an errCode. answer() takes the next
 * one, so each call must be followed by exactly one answer(). wav() writes real WAV files from
 * tones, and listen() feeds tones through microphone() for live recognition.
 */
package uts.sdk.modules.limeSherpaOnnx

import android.Manifest
import android.app.Activity
import android.media.AudioRecord
import host.microphone
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LimeSherpaOnnxTest {
	@get:Rule
	val folder = TemporaryFolder()
	private lateinit var activity: Activity
	/**
	 * The queue is filled from the plug-in's threads and read by the test thread. It holds Any
	 * because answers are strings, pairs or integer codes.
	 */
	private val answers = LinkedBlockingQueue<Any>()

	/** Tones of (Hz, seconds) at 16 kHz; 0 Hz is silence. */
	private fun tones(vararg parts: Pair<Int, Double>): FloatArray = parts.flatMap { (hertz, seconds) ->
		List((seconds * 16000).toInt()) { (0.5 * Math.sin(2 * Math.PI * hertz * it / 16000)).toFloat() }
	}.toFloatArray()

	private fun wav(vararg parts: Pair<Int, Double>): String {
		val samples = tones(*parts)
		// A WAV file here is a 44-byte header plus 2 bytes a sample, so 1 s at 16 kHz takes 32044
		// bytes.
		val bytes = ByteBuffer.allocate(44 + 2 * samples.size).order(ByteOrder.LITTLE_ENDIAN)
		// The RIFF size is the file length minus 8, which is 36 plus the data bytes.
		bytes.put("RIFF".toByteArray()).putInt(36 + 2 * samples.size).put("WAVEfmt ".toByteArray())
		// The fmt chunk holds: size 16, PCM (1), mono (1), 16000 Hz, 32000 bytes a second (16000 ×
		// 2), block align 2 and 16 bits.
		bytes.putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
		bytes.put("data".toByteArray()).putInt(2 * samples.size)
		// Samples are scaled by 32767, so the 0.5 amplitude of tones() becomes 16383.
		samples.forEach { bytes.putShort((it * 32767).toInt().toShort()) }
		return folder.newFile().also { it.writeBytes(bytes.array()) }.path
	}

	/**
	 * The file holds only text. The stub recognizer reads no model file, so only the file's
	 * existence matters to these tests.
	 */
	private fun file(name: String) = File(folder.root, name).also { it.writeText("placeholder") }.path

	@Before
	fun host() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		// Ids 1 to 5 map to 一 to 五, so a 300 Hz tone gives id 3, which is 三.
		File(folder.root, "tokens.txt").writeText("<blk> 0\n一 1\n二 2\n三 3\n四 4\n五 5\n")
	}

	/** Loads with the tokens file unless options name one; gives the recognizer and what load answered. */
	private fun load(options: UesSherpaOnnxOptions = UesSherpaOnnxOptions(model = file("model.onnx"))): Pair<LimeSherpaOnnxRecognizer, Any> {
		// The tokens path is defaulted only when the options leave it null.
		options.tokens = options.tokens ?: File(folder.root, "tokens.txt").path
		options.success = { answers.add("loaded") }
		options.fail = { answers.add(it.errCode) }
		// The pair's left side runs first, so loading starts before answer() waits.
		return uesSherpaOnnx(options) to answer()
	}

	private fun recognize(recognizer: LimeSherpaOnnxRecognizer, path: String, minDurationForVad: Number? = null): Any {
		recognizer.recognizeFile(LimeRecognizeFileOptions(minDurationForVad, path, { answers.add(it.text to it.segments) }, { answers.add(it.errCode) }))
		return answer()
	}

	/**
	 * The wait is bounded at 30 s. A missing answer makes !! throw, which fails the test.
	 */
	private fun answer(): Any = answers.poll(30, TimeUnit.SECONDS)!!

	@Test
	fun loadsThroughBothEntries() {
		assertEquals("loaded", load().second)
		val options = UesSherpaOnnxOptionsJSONObject()
		options.tokens = File(folder.root, "tokens.txt").path
		options.model = file("model.onnx")
		// The JavaScript entry sets only success, and its answer arrives as the first callback
		// argument.
		options.success = UTSCallback { answers.add("loaded by js") }
		val proxy = UTSBridge.instances[uesSherpaOnnxByJs(options)] as LimeSherpaOnnxRecognizerByJsProxy
		assertEquals("loaded by js", answer())
		val file = LimeRecognizeFileOptionsJSONObject()
		file.audioPath = wav(300 to 1.0)
		file.success = UTSCallback { answers.add((it[0] as LimeRecognizeResult).text) }
		proxy.recognizeFileByJs(file)
		// One second of 300 Hz gives 三, and the result ends with "。".
		assertEquals("三。", answer())
	}

	@Test
	fun loadFailsOnMissingTokensFirstThenOnMissingModelFiles() {
		// The missing tokens file is reported (9010008) before the missing whisper encoder and
		// decoder would be.
		assertEquals(9010008, load(UesSherpaOnnxOptions(tokens = folder.root.path + "/none.txt", modelType = "whisper")).second)
		val encoder = file("encoder.onnx")
		val decoder = file("decoder.onnx")
		// The same encoder and decoder fail with 9010007 for zipformer and for offline mode, but
		// load in online mode. nemo_ctc loads from a single modelPath.
		assertEquals(9010007, load(UesSherpaOnnxOptions(modelType = "zipformer", encoder = encoder, decoder = decoder)).second)
		assertEquals(9010007, load(UesSherpaOnnxOptions(mode = "offline", encoder = encoder, decoder = decoder)).second)
		assertEquals("loaded", load(UesSherpaOnnxOptions(mode = "online", encoder = encoder, decoder = decoder)).second)
		assertEquals("loaded", load(UesSherpaOnnxOptions(modelType = "nemo_ctc", modelPath = file("model.onnx"))).second)
	}

	@Test
	fun recognizesWholeFilesOrVadSegments() {
		// The file is 0.3 s of silence, 1 s at 300 Hz, 0.6 s of silence, 1 s at 500 Hz and 0.4 s
		// of silence, 3.3 s in all.
		val speech = wav(0 to 0.3, 300 to 1.0, 0 to 0.6, 500 to 1.0, 0 to 0.4)
		val withVad = load(UesSherpaOnnxOptions(model = file("model.onnx"), vad = file("vad.onnx"))).first
		// VAD splits the file at the 0.6 s gap into two segments, joined with "，".
		assertEquals("三，五。" to listOf("三", "五"), recognize(withVad, speech))
		// A minDurationForVad of 5 is above the file's 3.3 s, and the whole file comes back as one
		// segment.
		assertEquals("三五。" to listOf("三五"), recognize(withVad, speech, 5))
		assertEquals("三五。" to listOf("三五"), recognize(load().first, speech))
		val online = UesSherpaOnnxOptions(mode = "online", encoder = file("encoder.onnx"), decoder = file("decoder.onnx"), vad = file("vad.onnx"))
		assertEquals("三五。" to listOf("三五"), recognize(load(online).first, wav(300 to 1.0, 0 to 0.3, 500 to 1.0)))
		// Pure silence gives just "。" and no segments.
		assertEquals("。" to listOf<String>(), recognize(withVad, wav(0 to 3.0)))
		assertEquals(9010002, recognize(withVad, folder.root.path + "/none.wav"))
		// A file that exists but is not a WAV gives 9010004, while a missing file gave 9010002.
		assertEquals(9010004, recognize(withVad, file("bad.wav")))
	}

	@Test
	fun disposeMakesLaterCallsFail() {
		val recognizer = load().first
		recognizer.dispose()
		assertEquals(9010003, recognize(recognizer, wav(300 to 1.0)))
		// A listener is registered first, so the failure comes from disposal (9010003) and not
		// from the missing-listener check.
		recognizer.onRecorder { answers.add(it.text) }
		recognizer.startRecorder(LimeStartRecorderOptions(fail = { answers.add(it.errCode) }))
		assertEquals(9010003, answer())
	}

	/** Live recognition of these samples until the microphone has given them all; gives every result. */
	private fun listen(recognizer: LimeSherpaOnnxRecognizer, samples: FloatArray, afterResult: () -> Unit = {}): List<String> {
		// Results arrive on the recording thread while the test reads them.
		val results = CopyOnWriteArrayList<String>()
		shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
		val usedUp = microphone(samples)
		recognizer.onRecorder {
			results.add(it.text + " " + it.segments)
			afterResult()
		}
		recognizer.startRecorder(LimeStartRecorderOptions(fail = { answers.add(it.errCode) }))
		// listen returns once the microphone has given every sample, and not when recognition
		// ends.
		assertTrue(usedUp.await(30, TimeUnit.SECONDS))
		recognizer.stopRecorder()
		return results
	}

	@Test
	fun liveOfflineResultsCoverAllAudioSinceTheStart() {
		val results = listen(load().first, tones(0 to 0.3, 300 to 0.8, 0 to 1.5, 400 to 0.8, 0 to 0.5))
		// Offline live results transcribe all audio since the start, so the second result repeats
		// 三 before 四. distinct() folds repeated reports of the same text.
		assertEquals(listOf("三 []", "三四 []"), results.distinct())
		// After stopRecorder, the number of results must stay the same over a further 200 ms.
		Thread.sleep(100)
		val count = results.size
		Thread.sleep(200)
		assertEquals(count, results.size)
	}

	@Test
	fun liveOnlineResultsAreNumberedNewestFirst() {
		val online = load(UesSherpaOnnxOptions(mode = "online", encoder = file("encoder.onnx"), decoder = file("decoder.onnx"))).first
		val results = listen(online, tones(0 to 0.3, 300 to 0.8, 0 to 1.5, 400 to 0.8, 0 to 1.5))
		// Each 1.5 s silence passes the 1.2 s endpoint, so each tone closes an utterance. The text
		// lists utterances newest first, while segments stay oldest first.
		assertEquals(listOf("0: 三 [三]", "1: 四\n0: 三 [三, 四]"), results)
	}

	@Test
	fun restartEndsTheOldLoopAndStopOrDisposeReleasesTheRecorder() {
		val recognizer = load().first
		val recorders = CopyOnWriteArrayList<AudioRecord>()
		val loops = CopyOnWriteArrayList<Int>()
		listen(recognizer, tones(300 to 1.0, 0 to 0.5)) {
			// addIfAbsent records each AudioRecord only once, so a second entry appears only after
			// the restart makes a new one.
			recorders.addIfAbsent(ReflectionHelpers.getField(recognizer, "audioRecord"))
			// The restart happens on the first result only.
			if (recorders.size == 1) recognizer.startRecorder(LimeStartRecorderOptions())
			// This counts the threads now running inside the plug-in's startRecorder. The last
			// count must be 1, showing that the old loop ended.
			loops.add(Thread.getAllStackTraces().values.count { stack -> stack.any { it.className.startsWith(LimeSherpaOnnxImpl::class.java.name) && "startRecorder" in it.methodName } })
		}
		assertEquals(listOf(1), loops.takeLast(1))
		// Both recorders, the replaced one and the last one, must be released.
		assertEquals(listOf(AudioRecord.STATE_UNINITIALIZED, AudioRecord.STATE_UNINITIALIZED), recorders.map { it.state })
		val heard = CountDownLatch(1)
		microphone(tones(300 to 5.0))
		recognizer.onRecorder { heard.countDown() }
		// A 5 s tone keeps the recorder running until dispose, which must release it.
		recognizer.startRecorder(LimeStartRecorderOptions())
		assertTrue(heard.await(30, TimeUnit.SECONDS))
		val recorder = ReflectionHelpers.getField<AudioRecord>(recognizer, "audioRecord")
		recognizer.dispose()
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.state)
	}

	@Test
	fun liveRecognitionFailsWithoutListenerOrPermissionAndStopsAtOffRecorder() {
		val recognizer = load().first
		recognizer.startRecorder(LimeStartRecorderOptions(fail = { answers.add(it.errCode) }))
		// Without a listener, starting fails with 9010010, before permission is checked.
		assertEquals(9010010, answer())
		recognizer.onRecorder { }
		recognizer.startRecorder(LimeStartRecorderOptions(fail = { answers.add(it.errCode) }))
		// With a listener but no RECORD_AUDIO granted, starting fails with 9010009.
		assertEquals(9010009, answer())
		// offRecorder inside the first result leaves only that one result.
		assertEquals(listOf("三 []"), listen(recognizer, tones(300 to 1.0)) { recognizer.offRecorder() })
	}

	@Test
	fun resourcePathsAndErrors() {
		assertEquals("/data/a.wav", getResourcePathByJs("file:///data/a.wav"))
		assertEquals(File(activity.filesDir, "cache/a.wav").path, getResourcePath("unifile://cache/a.wav"))
		assertEquals(File("static/a.wav").absolutePath, getResourcePath("static/a.wav"))
		// Network URLs, inline SVG and data URLs give null, as null does.
		for (path in listOf(null, "https://a/b.wav", "<svg></svg>", "data:image/png;base64,AA")) assertEquals(null, getResourcePath(path))
		assertTrue(isExists(file("a.wav")) && !isExists(null) && !isExists(folder.root.path + "/none"))
		val fail = LimeSherpaOnnxFailImpl(9010011)
		// An unknown code such as 1 gets an empty message.
		assertEquals(listOf<Any>("lime-sherpa-onnx", 9010011, "无录音设备(麦克风)", ""), listOf(fail.errSubject, fail.errCode, fail.errMsg, LimeSherpaOnnxFailImpl(1).errMsg))
	}
}
