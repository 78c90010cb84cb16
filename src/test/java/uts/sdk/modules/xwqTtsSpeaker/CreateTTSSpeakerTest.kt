/*
 * Tests the TTS speaker plug-in against Robolectric's TextToSpeech shadow. speak() starts an
 * utterance at rate 1.5 and pitch 0.8, then fires the engine's init callback with the given
 * status, so each test decides whether the engine started. Events and failures all land in one
 * string list, checked in order. Each test builds its device with ttsDevice, with or without
 * Chinese voice data.
 */
package uts.sdk.modules.xwqTtsSpeaker

import android.app.Activity
import android.speech.tts.TextToSpeech
import host.play
import host.spoken
import host.ttsDevice
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class CreateTTSSpeakerTest {
	private val events = ArrayList<String>()
	/**
	 * JUnit makes a new test object per test, so each test starts with a fresh speaker and an
	 * empty event list.
	 */
	private val speaker = CreateTTSSpeaker()
	private lateinit var activity: Activity

	@Before
	fun device() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
	}

	private fun speak(text: String = "你好", status: Int = TextToSpeech.SUCCESS): TextToSpeech {
		speaker.startSpeaking(Option(
			content = text, speechRate = 1.5, pitch = 0.8,
			onStart = { events.add("start " + it.utteranceId) },
			onEnd = { events.add("end " + it.utteranceId) },
			onBoundary = { events.add("boundary " + it.utteranceId) },
			fail = { events.add(it.type + " " + it.message) },
		))
		// The engine instance exists only once startSpeaking has made it. Its init is fired here
		// with the requested status.
		val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
		shadowOf(tts).onInitListener.onInit(status)
		return tts
	}

	@Test
	fun speaksWithEventsCarryingTheUtteranceId() {
		ttsDevice(activity, "com.example.tts", true)
		val tts = speak()
		val (text, id, rate, pitch) = spoken(tts)
		// Rate and pitch are read back from the engine's hundredths as 1.5 and 0.8.
		assertEquals(listOf("你好", 1.5, 0.8), listOf(text, rate, pitch))
		play(tts, "你好")
		// Start, boundary and end all carry the same utterance id.
		assertEquals(listOf("start $id", "boundary $id", "end $id"), events)
	}

	@Test
	fun failsWhenChineseIsUnsupportedOrTheEngineDoesNotStart() {
		ttsDevice(activity, "com.example.tts", false)
		val tts = speak()
		// Without Chinese voice data nothing is spoken, and a failure is reported instead.
		assertEquals(null, shadowOf(tts).lastSpokenText)
		speaker.release()
		// After release, a new start builds a new engine, whose failed init gives the second
		// failure.
		speak(status = TextToSpeech.ERROR)
		assertEquals(listOf("error 语言数据缺失或不支持", "error TTS初始化失败"), events)
	}

	@Test
	fun continueSpeaksTheWholeTextAgainWithTheSameId() {
		ttsDevice(activity, "com.example.tts", true)
		val tts = speak("一二三")
		val id = spoken(tts)[1]
		speaker.pauseSpeaking()
		assertTrue(shadowOf(tts).isStopped)
		speaker.continueSpeaking()
		// Continuing speaks the whole text again, not the rest of it. It keeps the same id and
		// queues with QUEUE_ADD.
		assertEquals(listOf("一二三", "一二三"), shadowOf(tts).spokenTextList)
		assertEquals(id, spoken(tts)[1])
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
	}

	@Test
	fun listsEnginesOnceTheEngineIsMade() {
		ttsDevice(activity, "com.example.tts", true)
		// No engines are listed before the first start makes an engine.
		assertEquals(listOf<String>(), speaker.getEngines())
		speak()
		assertEquals(listOf("com.example.tts"), speaker.getEngines())
	}

	@Test
	fun setsTheSpeechRate() {
		ttsDevice(activity, "com.example.tts", true)
		val tts = speak()
		// The new rate reaches the engine, and spoken() reads it back as 2.0.
		speaker.setSpeechRate(2)
		assertEquals(2.0, spoken(tts)[2])
	}

	@Test
	fun releaseMakesTheNextStartBuildAFreshEngine() {
		ttsDevice(activity, "com.example.tts", true)
		val first = speak()
		speaker.release()
		// Release shuts the engine down and clears the engine list.
		assertTrue(shadowOf(first).isShutdown)
		assertEquals(listOf<String>(), speaker.getEngines())
		assertNotSame(first, speak())
	}
}
