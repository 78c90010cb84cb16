/*
 * Runs both plug-ins under Robolectric as a host that reads its input from system properties and
 * prints every answer to stdout. run() makes an activity and installs it as UTSAndroid.activity.
 * It then runs recognition when "asr" is set and speech when "speak" is set. Recognition loads
 * through the JavaScript entry, looks the proxy up in UTSBridge.instances, and then recognizes a
 * file, listens to a fed microphone or disposes, as the properties ask. Speech builds a fake
 * device, drives CreateTTSSpeaker, and plays each utterance by firing the engine's callbacks by
 * hand. The top-level helpers below are shared with the plug-ins' unit tests.
 */
package host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.k2fsa.sherpa.onnx.WaveReader
import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.limeSherpaOnnx.LimeRecognizeFileOptionsJSONObject
import uts.sdk.modules.limeSherpaOnnx.LimeRecognizeResult
import uts.sdk.modules.limeSherpaOnnx.LimeSherpaOnnxRecognizerByJsProxy
import uts.sdk.modules.limeSherpaOnnx.LimeStartRecorderOptionsJSONObject
import uts.sdk.modules.limeSherpaOnnx.UesSherpaOnnxOptionsJSONObject
import uts.sdk.modules.limeSherpaOnnx.uesSherpaOnnxByJs
import uts.sdk.modules.xwqTtsSpeaker.CreateTTSSpeaker
import uts.sdk.modules.xwqTtsSpeaker.Option
import uts.sdk.modules.xwqTtsSpeaker.SpeechEvent
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the uni-app host for the two plug-ins, under Robolectric. Started by README's command, which
 * gives its input as system properties; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * An empty property counts as absent, so "-Dwav=" behaves as if wav were not given.
	 */
	private fun arg(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

	private fun say(vararg parts: Any?) = println(parts.joinToString(" ") { show(it) })

	/**
	 * Plug-in result types print their fields. Anything else prints toString(), which gives "null"
	 * for null.
	 */
	private fun show(value: Any?): String = when (value) {
		is IUniError -> "errCode=${value.errCode} errSubject=${value.errSubject} errMsg=${value.errMsg}"
		is LimeRecognizeResult -> "text=${value.text} segments=${value.segments}"
		is SpeechEvent -> "utteranceId=${value.utteranceId}"
		else -> value.toString()
	}

	/** A JavaScript function as the runtime hands it in: prints what it is called with. */
	private fun callback(name: String, then: () -> Unit = {}) = UTSCallback { args ->
		say(name, *args)
		// then runs only after the arguments are printed, so a latch opened here lets the waiting
		// thread go on only once the answer is on screen.
		then()
	}

	@Test
	fun run() {
		// setup() takes the activity through create, start and resume. It is installed as
		// UTSAndroid.activity before either plug-in is called.
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		// Recognition runs before speech, and each is skipped when its property is absent.
		arg("asr")?.let { recognition(activity, it) }
		arg("speak")?.let { speech(activity, it) }
	}

	private fun recognition(activity: Activity, json: String) {
		val options = UesSherpaOnnxOptionsJSONObject()
		val fields = JSONObject(json)
		// Each JSON key is applied through its setter, named "set" plus the key with its first
		// letter capitalised, so "modelType" calls setModelType. first() throws when no such
		// method exists. The value is passed as JSONObject parsed it, so a value of the wrong type
		// fails inside invoke.
		for (key in fields.keys()) {
			options.javaClass.methods.first { it.name == "set" + key.replaceFirstChar(Char::uppercase) }.invoke(options, fields.get(key))
		}
		// These are set after the JSON loop, so the JSON cannot replace them.
		options.success = callback("load success")
		options.fail = callback("load fail")
		// The JavaScript entry returns a key, and the recognizer object is the proxy stored under
		// that key.
		val proxy = UTSBridge.instances[uesSherpaOnnxByJs(options)] as LimeSherpaOnnxRecognizerByJsProxy
		arg("wav")?.let { recognizeFile(proxy, it) }
		arg("mic")?.let { liveRecognition(activity, proxy, it) }
		// After disposal the file is recognized again, with the wav path or an empty path, to
		// print what a disposed recognizer answers.
		if (arg("dispose") != null) {
			proxy.disposeByJs()
			say("disposed")
			recognizeFile(proxy, arg("wav") ?: "")
		}
	}

	private fun recognizeFile(proxy: LimeSherpaOnnxRecognizerByJsProxy, path: String) {
		// Success and failure both count this one latch down, so the wait ends on whichever answer
		// comes first.
		val answered = CountDownLatch(1)
		val options = LimeRecognizeFileOptionsJSONObject()
		options.audioPath = path
		options.minDurationForVad = arg("minDurationForVad")?.toDouble()
		options.success = callback("recognizeFile success") { answered.countDown() }
		options.fail = callback("recognizeFile fail") { answered.countDown() }
		proxy.recognizeFileByJs(options)
		// The wait is bounded at 60 s. On timeout only a line is printed and the host goes on.
		if (!answered.await(60, TimeUnit.SECONDS)) say("recognizeFile: no answer")
	}

	/** The microphone gives the WAV file's samples, then silence; the host stops it 2 s after they end. */
	private fun liveRecognition(activity: Activity, proxy: LimeSherpaOnnxRecognizerByJsProxy, path: String) {
		// The 32000 zero samples are 2 s of silence at 16 kHz. The returned latch opens once they
		// too are used up.
		val ended = microphone(WaveReader.readWave(path).samples + FloatArray(32000))
		// With "refuse" set, RECORD_AUDIO is never granted, so the permission failure can be seen.
		if (arg("refuse") == null) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
		if (arg("noListener") == null) proxy.onRecorderByJs(callback("recorder"))
		val options = LimeStartRecorderOptionsJSONObject()
		options.success = callback("startRecorder success")
		// A failed start opens the same latch as the microphone's end, so the host does not wait
		// the full 60 s.
		options.fail = callback("startRecorder fail") { ended.countDown() }
		proxy.startRecorderByJs(options)
		if (!ended.await(60, TimeUnit.SECONDS)) say("startRecorder: no answer")
		// Stop and unregister run even after a timeout.
		proxy.stopRecorderByJs()
		proxy.offRecorderByJs()
		say("recorder stopped")
	}

	private fun speech(activity: Activity, text: String) {
		// The engine defaults to com.example.tts. Chinese voice data is installed unless
		// "noChinese" is set.
		ttsDevice(activity, arg("engine") ?: "com.example.tts", arg("noChinese") == null)
		val speaker = CreateTTSSpeaker()
		say("getEngines", speaker.getEngines())
		speaker.startSpeaking(Option(
			content = text,
			enginesName = arg("engine"),
			speechRate = arg("rate")?.toDouble(),
			pitch = arg("pitch")?.toDouble(),
			onStart = { say("onStart", it) },
			onEnd = { say("onEnd", it) },
			onError = { say("onError", it) },
			onBoundary = { say("onBoundary", it) },
			fail = { say("fail", it.type, it.message) },
		))
		// The engine instance exists only after startSpeaking. Its init listener is not called on
		// its own, so the host calls it with SUCCESS here.
		val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
		shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
		engineSpeaks(tts)
		play(tts, text)
		say("getEngines", speaker.getEngines())
		speaker.setSpeechRate(arg("newRate")?.toDouble() ?: 1.0)
		// Index 2 of spoken() is the rate that the engine holds after setSpeechRate.
		say("engine rate", spoken(tts)[2])
		speaker.pauseSpeaking()
		say("paused", shadowOf(tts).isStopped)
		// Continuing makes the engine speak again, so it is played a second time.
		speaker.continueSpeaking()
		engineSpeaks(tts)
		play(tts, text)
		speaker.release()
		say("released", shadowOf(tts).isShutdown)
	}

	private fun engineSpeaks(tts: TextToSpeech) {
		// Array supports destructuring through component1 to component4, in the order that
		// spoken() returns.
		val (text, id, rate, pitch) = spoken(tts)
		say("engine speaks", text, "id=$id rate=$rate pitch=$pitch")
	}
}

/** The microphone gives these samples, then silence, in 16-bit reads; the latch opens once they are used up. */
fun microphone(samples: FloatArray): CountDownLatch {
	// The latch opens on the first read that finds every sample already fed. Later countDown calls
	// change nothing.
	val usedUp = CountDownLatch(1)
	// The counter is captured by the provider, so it runs on across all reads and all AudioRecords
	// made while this provider is installed.
	var fed = 0
	ShadowAudioRecord.setSourceProvider { record ->
		object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
				// While the record is not recording, nothing is delivered.
				if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
				if (fed >= samples.size) {
					usedUp.countDown()
					// Once the samples are used up, each read sleeps 10 ms so that silent reads do
					// not spin.
					Thread.sleep(10)
				}
				// Each read fills size/2 samples as 16-bit little-endian, low byte first. For
				// example, 0.5 becomes 16384, giving bytes 0x00 and 0x40. A value of 1.0 gives
				// 32768 and is clamped to 32767. Past the end, getOrElse supplies 0, which is
				// silence.
				for (i in 0 until size / 2) {
					val sample = (samples.getOrElse(fed++) { 0f } * 32768).toInt().coerceIn(-32768, 32767)
					data[offset + 2 * i] = sample.toByte()
					data[offset + 2 * i + 1] = (sample shr 8).toByte()
				}
				return size
			}
		}
	}
	return usedUp
}

/** The speech device: one installed engine, and Chinese voice data when chinese is true. */
fun ttsDevice(activity: Activity, engine: String, chinese: Boolean) {
	// Locale.CHINA becomes an available language only when chinese is true.
	if (chinese) ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
	val service = ResolveInfo()
	// One TTS service is registered, with package name engine and class name engine + ".Engine".
	service.serviceInfo = ServiceInfo().also { it.packageName = engine; it.name = "$engine.Engine" }
	shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), service)
}

/** What the engine was last asked to speak: the text, the utterance id, the rate and the pitch. */
fun spoken(tts: TextToSpeech): Array<Any?> {
	// TextToSpeech keeps rate and pitch in its private mParams bundle as integer hundredths, read
	// here by reflection. For example, a stored 150 gives a rate of 1.5.
	val params = ReflectionHelpers.getField<Bundle>(tts, "mParams")
	return arrayOf(
		shadowOf(tts).lastSpokenText,
		ShadowTextToSpeech.getLastParams()?.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID),
		params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) / 100.0,
		params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH) / 100.0,
	)
}

/** The engine plays what it was given: it starts, reports the whole text as one range, and ends. */
fun play(tts: TextToSpeech, text: String) {
	// Without an utterance id nothing was spoken, so nothing is played.
	val id = ShadowTextToSpeech.getLastParams()?.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID) ?: return
	// Exactly one queued main-looper task runs before the range is reported, and idle() then
	// drains the rest. The tests expect the events in the order start, boundary, end.
	shadowOf(Looper.getMainLooper()).runOneTask()
	shadowOf(tts).utteranceProgressListener.onRangeStart(id, 0, text.length, 0)
	shadowOf(Looper.getMainLooper()).idle()
}
