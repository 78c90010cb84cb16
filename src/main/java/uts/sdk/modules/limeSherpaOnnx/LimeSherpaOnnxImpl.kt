/*
 * Wraps sherpa-onnx speech recognition for one set of model options. The constructor builds either
 * a streaming (online) or a whole-utterance (offline) recognizer from resolved model paths, plus a
 * Silero VAD when a VAD path resolves. recognizeFile decodes a wave file on the io dispatcher,
 * cutting long files into VAD speech segments, and reports joined sentences through the options
 * callbacks. startRecorder asks for microphone permission, then a worker loop feeds 16-bit PCM
 * reads into the recognizer and reports text through the callback registered with onRecorder,
 * which must be set first. Workers hold the read lock and dispose takes the write lock, so native
 * objects are released only after running decodes finish.
 */
package uts.sdk.modules.limeSherpaOnnx

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.k2fsa.sherpa.onnx.OfflineDolphinModelConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineNeMoCtcModelConfig
import com.k2fsa.sherpa.onnx.OnlineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.k2fsa.sherpa.onnx.WaveData
import com.k2fsa.sherpa.onnx.WaveReader

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.times

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * The constructor calls initialize at once, so the success or fail callback in options fires
 * during construction. The options object is kept because modelType and sampleRate are read from
 * it again later.
 */
class LimeSherpaOnnxImpl(private var options: UesSherpaOnnxOptions): LimeSherpaOnnxRecognizer {
	/**
	 * Set true only at the end of a fully successful initialize and cleared by dispose. Only
	 * recognizeFile checks it; the recorder path checks the recognizer references instead.
	 */
	private var isInitialized: Boolean = false
	/**
	 * Written by stopRecorder on the caller's thread and read by the recorder loops on io threads.
	 * Volatile makes the cleared flag visible to those loops so they exit.
	 */
	@Volatile
	private var isRecording: Boolean = false
	/**
	 * Held for reading by each worker that decodes, and for writing by dispose while it releases
	 * the native objects.
	 */
	private val lock = ReentrantReadWriteLock()
	/**
	 * Finalized lines of the current online recording, newest first, joined with "\n" and prefixed
	 * by their index.
	 */
	private var lastSentence: String = ""
	/**
	 * Sentences of the current online recording. The entry at index is overwritten while its
	 * utterance is still partial.
	 */
	private var sentences: UTSArray<String> = _uA<String>()
	/**
	 * Count of utterances finalized at endpoints in the current online recording; it is also the
	 * slot in sentences that is being written.
	 */
	private var index: Number = 0

	/**
	 * initialize sets at most one of the two recognizers, chosen by options.mode. Every method
	 * that branches on them tests offlineRecognizer first.
	 */
	private var offlineRecognizer: OfflineRecognizer? = null
	private var onlineRecognizer: OnlineRecognizer? = null
	/**
	 * Both the VAD config and the VAD are set only when a VAD model path resolved. recognizeFile
	 * requires both of them to take the segmenting path.
	 */
	private var vadModelConfig: VadModelConfig? = null
	private var vad: Vad? = null

	/**
	 * Created by initRecorder for each recording, from whichever recognizer exists.
	 */
	private var offlineStream: OfflineStream? = null
	private var onlineStream: OnlineStream? = null

	/**
	 * The recorder of the current recording. Each loop compares its own recorder to this field by
	 * identity and exits once the field is replaced or cleared.
	 */
	private var audioRecord: AudioRecord? = null

	/**
	 * Receives every live result from the recorder loops, on the io thread.
	 */
	private var recorderCallback: ((result: LimeRecognizeResult) -> Unit)? = null

	init {
		this.initialize(options)
	}

	/**
	 * The type is read from this.options, not from the parameter, and defaults to "paraformer";
	 * the constructor passes the same object, so the two agree. Each branch resolves its files and
	 * reports 9010007 with a null return if any is missing. An unknown type returns null with no
	 * fail call, so initialize then returns without calling success or fail.
	 */
	private fun getOnlineModelConfig(options: UesSherpaOnnxOptions): OnlineModelConfig? {
		val config: OnlineModelConfig = OnlineModelConfig()
		val modelType: String = this.options.modelType ?: "paraformer"
		if (_uA<String>("paraformer").includes(modelType)) {

			val encoder = getResourcePath(options.encoder)
			val decoder = getResourcePath(options.decoder)
			if (!isExists(encoder) || !isExists(decoder)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val paraformer = OnlineParaformerModelConfig()
			// The !! assertions are reached only after isExists accepted each path.
			paraformer.encoder = encoder!!
			paraformer.decoder = decoder!!
			config.paraformer = paraformer
			config.modelType = modelType
		} else if (_uA<String>(
				"zipformer",
				"lstm",
				"zipformer2",
				"transducer",
				"nemo_transducer"
			).includes(modelType)
		) {

			val encoder = getResourcePath(options.encoder)
			val decoder = getResourcePath(options.decoder)
			val joiner = getResourcePath(options.joiner)
			if (!isExists(encoder) || !isExists(decoder) || !isExists(joiner)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val transducer = OnlineTransducerModelConfig()
			transducer.encoder = encoder!!
			transducer.decoder = decoder!!
			transducer.joiner = joiner!!
			config.transducer = transducer
			config.modelType = modelType
			// The provider is applied only for transducer-family types; the other branches leave
			// the library default.
			if (options.provider != null) {
				config.provider = options.provider!!
			}

		} else if (_uA<String>("nemo_ctc").includes(modelType)) {

			// model takes precedence; modelPath is used only when model is null.
			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val nemo = OnlineNeMoCtcModelConfig()
			nemo.model = model!!
			config.neMoCtc = nemo

		} else if (_uA<String>("zipformer2_ctc").includes(modelType)) {

			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val zipformer2Ctc = OnlineZipformer2CtcModelConfig()
			zipformer2Ctc.model = model!!
			config.zipformer2Ctc = zipformer2Ctc

		} else {
			return null
		}
		return config
	}

	/**
	 * Follows the same pattern as the online builder, with more types. Offline paraformer needs
	 * one model file (model or modelPath) rather than an encoder and decoder. config.modelType is
	 * assigned only in the paraformer, transducer, whisper and telespeech_ctc branches.
	 */
	private fun getOfflineModelConfig(options: UesSherpaOnnxOptions): OfflineModelConfig? {
		val config: OfflineModelConfig = OfflineModelConfig()
		val modelType: String = this.options.modelType ?: "paraformer"
		if (_uA<String>("paraformer").includes(modelType)) {

			val modelPath = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(modelPath)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val paraformer = OfflineParaformerModelConfig()
			paraformer.model = modelPath!!
			config.paraformer = paraformer
			config.modelType = modelType

		} else if (_uA<String>(
				"zipformer",
				"lstm",
				"zipformer2",
				"transducer",
				"nemo_transducer"
			).includes(modelType)
		) {

			val encoder = getResourcePath(options.encoder)
			val decoder = getResourcePath(options.decoder)
			val joiner = getResourcePath(options.joiner)
			if (!isExists(encoder) || !isExists(decoder) || !isExists(joiner)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val transducer = OfflineTransducerModelConfig()
			transducer.encoder = encoder!!
			transducer.decoder = decoder!!
			transducer.joiner = joiner!!
			config.transducer = transducer
			config.modelType = modelType

		} else if (_uA<String>("whisper").includes(modelType)) {

			val encoder = getResourcePath(options.encoder)
			val decoder = getResourcePath(options.decoder)
			if (!isExists(encoder) || !isExists(decoder)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val whisper = OfflineWhisperModelConfig()
			whisper.encoder = encoder!!
			whisper.decoder = decoder!!
			config.whisper = whisper
			config.modelType = modelType
		} else if (_uA<String>("nemo_ctc").includes(modelType)) {

			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}

			val nemo = OfflineNemoEncDecCtcModelConfig()
			nemo.model = model!!
			config.nemo = nemo

		} else if (_uA<String>("telespeech_ctc").includes(modelType)) {

			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			// TeleSpeech takes the model path as a plain string field, not a nested config object.
			config.teleSpeech = model!!
			config.modelType = modelType

		} else if (_uA<String>("sense_voice").includes(modelType)) {

			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val senseVoice = OfflineSenseVoiceModelConfig()
			senseVoice.model = model!!
			config.senseVoice = senseVoice
		} else if (_uA<String>("moonshine").includes(modelType)) {

			// Moonshine needs all four files. Any one that is missing fails the whole
			// configuration with 9010007.
			val preprocessor = getResourcePath(options.preprocessor)
			val encoder = getResourcePath(options.encoder)
			val uncachedDecoder = getResourcePath(options.uncachedDecoder)
			val cachedDecoder = getResourcePath(options.cachedDecoder)

			if (!isExists(preprocessor) || !isExists(encoder) || !isExists(uncachedDecoder) || !isExists(
					cachedDecoder
				)
			) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val moonshine = OfflineMoonshineModelConfig()
			moonshine.preprocessor = preprocessor!!
			moonshine.encoder = encoder!!
			moonshine.uncachedDecoder = uncachedDecoder!!
			moonshine.cachedDecoder = cachedDecoder!!
			config.moonshine = moonshine

		} else if (_uA<String>("fire_red_asr").includes(modelType)) {

			val encoder = getResourcePath(options.encoder)
			val decoder = getResourcePath(options.decoder)
			if (!isExists(encoder) || !isExists(decoder)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}

			val fireRedAsr = OfflineFireRedAsrModelConfig()
			fireRedAsr.encoder = encoder!!
			fireRedAsr.decoder = decoder!!
			config.fireRedAsr = fireRedAsr

		} else if (_uA<String>("dolphin").includes(modelType)) {

			val model = getResourcePath(options.model ?: options.modelPath)
			if (!isExists(model)) {
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010007))
				return null
			}
			val dolphin = OfflineDolphinModelConfig()
			dolphin.model = model!!
			config.dolphin = dolphin

		} else {
			return null
		}
		return config
	}
	/**
	 * Tokens are checked before any model, so a missing tokens file reports 9010008 even when
	 * models are also missing. Only mode "online" builds the streaming recognizer; any other
	 * value, including null, builds the offline one. Thread count defaults to 1.
	 */
	private fun initialize(options: UesSherpaOnnxOptions) {
		val tokens = getResourcePath(options.tokens ?: options.tokensPath)
		val vadModelPath = getResourcePath(options.vad ?: options.vadModelPath)
		if (!isExists(tokens)) {
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010008))
			return
		}
		try {
			if (options.mode == "online") {

				val modelConfig = this.getOnlineModelConfig(options)
				if (modelConfig == null) {
					return
				}
				modelConfig.tokens = tokens!!
				modelConfig.debug = true
				modelConfig.numThreads = (options.numThreads ?: 1).toInt()

				val config = OnlineRecognizerConfig()
				config.modelConfig = modelConfig

				this.onlineRecognizer = OnlineRecognizer(null, config)

			} else {
				val modelConfig = this.getOfflineModelConfig(options)
				if (modelConfig == null) {
					return
				}
				modelConfig.tokens = tokens!!
				modelConfig.debug = true
				modelConfig.numThreads = (options.numThreads ?: 1).toInt()

				val config = OfflineRecognizerConfig()
				config.modelConfig = modelConfig
				this.offlineRecognizer = OfflineRecognizer(null, config)
			}
			// Only null is tested here. Unlike tokens, the VAD file is not checked with isExists.
			// The VAD is built in both modes.
			if (vadModelPath != null) {


				val sileroVadModelConfig = SileroVadModelConfig()
				sileroVadModelConfig.model = vadModelPath
				// Silero settings are in seconds: 0.25 s of silence ends a segment, and speech
				// shorter than 0.5 s is not emitted as a segment.
				sileroVadModelConfig.minSilenceDuration = 0.25f
				sileroVadModelConfig.minSpeechDuration = 0.5f
				vadModelConfig = VadModelConfig(sileroVadModelConfig)

				vadModelConfig!!.numThreads = 1
				vadModelConfig!!.debug = true
				this.vad = Vad(null, vadModelConfig!!)

			}

			// Set only after every native object was built. A thrown error is logged, leaves
			// isInitialized false and fails with 9010005.
			isInitialized = true
			options.success?.invoke()

		} catch (e: Throwable) {
			console.error("error", e)
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010005))
			return
		}
	}
	/**
	 * Both failure checks run synchronously on the caller's thread; decoding itself is queued.
	 */
	override fun recognizeFile(options: LimeRecognizeFileOptions) {
		if (this.isInitialized == false || (this.offlineRecognizer ?: this.onlineRecognizer) == null) {
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010003))
			return
		}

		val audioPath = getResourcePath(options.audioPath)
		if (!isExists(audioPath)) {
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010002))
			return
		}
		// Decoding runs on the io dispatcher, so success and fail are invoked from that worker
		// thread, one file at a time. The path is checked again there.
		UTSAndroid.getDispatcher("io").async({ synchronized(this@LimeSherpaOnnxImpl) { lock.read {
			try {
				val path = getResourcePath(options.audioPath)
				if (!isExists(path)) {
					options.fail?.invoke(LimeSherpaOnnxFailImpl(9010002))
					return@async
				}
				val waveData: WaveData = WaveReader.readWave(path!!)
				val samples = waveData.samples
				// options.sampleRate, when set, overrides the file's rate for duration and VAD
				// segments. The single-stream paths always pass the file's own rate.
				val sampleRate: Number = this@LimeSherpaOnnxImpl.options.sampleRate ?: waveData.sampleRate
				val numVadSteps: Number = samples.size
				// Without a VAD config the window falls back to 4000. The iteration count is the
				// number of whole windows, at least 1. Example: 80000 samples with a 512-sample
				// window gives floor(156.25) = 156 windows.
				val windowSize: Number = this@LimeSherpaOnnxImpl.vadModelConfig?.sileroVadModelConfig?.windowSize ?: 4000
				val numVadIters: Number = Math.max(Math.floor(numVadSteps / windowSize), 1)
				// Duration in seconds. Example: 80000 samples at 16000 Hz is 5 s, which is at
				// least the 2.5 s default, so the VAD path is taken.
				val audioDuration = samples.size / sampleRate

				val sentences: UTSArray<String> = _uA<String>()
				val minDurationForVad: Number = options.minDurationForVad ?: 2.5
				if (this@LimeSherpaOnnxImpl.offlineRecognizer != null) {
					val recognizer = this@LimeSherpaOnnxImpl.offlineRecognizer!!
					// With no VAD, or audio shorter than the threshold, the whole file is decoded
					// as one stream and yields at most one sentence.
					if (this@LimeSherpaOnnxImpl.vadModelConfig == null || this@LimeSherpaOnnxImpl.vad == null || audioDuration < minDurationForVad) {
						val stream = recognizer.createStream()
						stream.acceptWaveform(
							waveData.samples,
							waveData.sampleRate.toInt()
						)
						recognizer.decode(stream)
						val text = recognizer.getResult(stream).text
						if (text != "") {
							sentences.push(text)
						}
					} else {
						val vad = this@LimeSherpaOnnxImpl.vad!!
						vad.reset()
						// After each window, every speech segment the VAD has completed is decoded
						// in its own fresh stream and then popped. Empty texts are dropped.
						for (i in 0 until numVadIters.toInt()) {
							val start = i * windowSize;
							vad.acceptWaveform(
								samples.toList().subList(
									start.toInt(),
									(start + windowSize).toInt()
								).toFloatArray()
							)
							while (!vad.empty()) {
								val stream = recognizer.createStream()
								stream.acceptWaveform(
									vad.front().samples,
									sampleRate.toInt()
								)
								recognizer.decode(stream)
								val text = recognizer.getResult(stream).text
								if (text != "") {
									sentences.push(text)
								}
								vad.pop()
							}
						}
						// flush makes the VAD emit a segment still open at the end of the audio,
						// so trailing speech is decoded too.
						vad.flush()
						while (!vad.empty()) {
							val stream = recognizer.createStream()
							stream.acceptWaveform(
								vad.front().samples,
								sampleRate.toInt()
							)
							recognizer.decode(stream)
							val text = recognizer.getResult(stream).text
							if (text != "") {
								sentences.push(text)
							}
							vad.pop()
						}
					}
				} else {
					val recognizer = this@LimeSherpaOnnxImpl.onlineRecognizer!!
					// The online path uses a fixed 2.5 s threshold and ignores
					// options.minDurationForVad.
					if (this@LimeSherpaOnnxImpl.vadModelConfig == null || this@LimeSherpaOnnxImpl.vad == null || audioDuration < 2.5) {

						val stream = recognizer.createStream()
						stream.acceptWaveform(
							waveData.samples,
							waveData.sampleRate.toInt()
						)
						// Marking input finished lets the streaming recognizer process the tail
						// frames. The isReady loop decodes until no full frame is left.
						stream.inputFinished()
						while (recognizer.isReady(stream)) {
							recognizer.decode(stream)
						}
						val text = recognizer.getResult(stream).text
						if (text != "") {
							sentences.push(text)
						}
					} else {
						val vad = this@LimeSherpaOnnxImpl.vad!!
						vad.reset()
						for (i in 0 until numVadIters.toInt()) {
							val start = i * windowSize;
							vad.acceptWaveform(
								samples.toList().subList(
									start.toInt(),
									(start + windowSize).toInt()
								).toFloatArray()
							)
							while (!vad.empty()) {
								val stream = recognizer.createStream()
								stream.acceptWaveform(
									vad.front().samples,
									sampleRate.toInt()
								)
								stream.inputFinished()
								while (recognizer.isReady(stream)) {
									recognizer.decode(stream)
								}
								val text = recognizer.getResult(stream).text
								if (text != "") {
									sentences.push(text)
								}
								vad.pop()
							}
						}
						vad.flush()
						while (!vad.empty()) {
							val stream = recognizer.createStream()
							stream.acceptWaveform(
								vad.front().samples,
								sampleRate.toInt()
							)
							stream.inputFinished()
							while (recognizer.isReady(stream)) {
								recognizer.decode(stream)
							}
							val text = recognizer.getResult(stream).text
							if (text != "") {
								sentences.push(text)
							}
							vad.pop()
						}
					}
				}
				// Sentences are joined with a full-width comma and closed with a full-width
				// period. Example: ["a","b"] gives "a，b。", and no sentences gives "。".
				val result = LimeRecognizeResult(
					sentences.join("，") + "。",
					sentences
				)
				options.success?.invoke(result)
			} catch (e: Throwable) {
				console.log(e)
				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010004))
			}
		} } }, null)
	}
	/**
	 * The recorder is stopped and released, and native handles are released once running decodes
	 * end, before the references are cleared. Later calls then fail with 9010003, and recordings
	 * fail once the callback is gone (9010010).
	 */
	override fun dispose() {
		// Stopping first clears isRecording, so the recorder loops exit and release their read
		// locks. Without this, the write lock below would wait for loops that never end.
		this.stopRecorder()
		lock.write {
			isInitialized = false
			isRecording = false
			this.offlineRecognizer?.release()
			this.onlineRecognizer?.release()
			this.vad?.release()
			this.offlineRecognizer = null
			this.onlineRecognizer = null
			this.vad = null
			this.vadModelConfig = null
			this.recorderCallback = null
		}
	}

	/**
	 * Replaces any earlier callback. startRecorder fails with 9010010 while none is set, and a
	 * running loop picks up a replacement on its next result.
	 */
	override fun onRecorder(callback: (result: LimeRecognizeResult) -> Unit) {
		this.recorderCallback = callback
	}
	/**
	 * A running loop keeps recording but reports nothing, since it invokes the callback with a
	 * null-safe call.
	 */
	override fun offRecorder() {
		this.recorderCallback = null
	}

	/**
	 * Treats the bytes as signed 16-bit PCM and scales each sample to the range [-1, 1). Example:
	 * little-endian bytes 0x00, 0x40 give 16384, which becomes 0.5. The whole buffer is converted,
	 * giving size/2 floats.
	 */
	private fun convertBytesToFloat32(bytes: ByteArray, endian: ByteOrder = ByteOrder.LITTLE_ENDIAN): FloatArray {
		val buffer = ByteBuffer.wrap(bytes).order(endian)
		val floatArray = FloatArray(bytes.size / 2)
		for (i in bytes.indices step 2) {
			val value = buffer.getShort(i)
			floatArray[i / 2] = (value.toFloat()) / 32768.0f
		}
		return floatArray
	}
	/**
	 * Resolves true only when every requested permission is granted. A partial grant or a denial
	 * rejects with the permission array, which startRecorder's catch reports as 9010009.
	 */
	private fun checkSelfPermission(): UTSPromise<Boolean> {
		val permission = _uA(
			"android.permission.RECORD_AUDIO",
		)
		return UTSPromise<Boolean>(fun(
			resolve,
			reject
		) {

			UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permission, fun(allRight: Boolean, _grantedArray: UTSArray<String>) {
				if (allRight) {
					resolve(true)
				} else {
					reject(_grantedArray)
				}
			}, fun(doNotAskAgain: Boolean, _deniedArray: UTSArray<String>) {
				reject(_deniedArray)
			})
		});
	}
	/**
	 * A new stream per recording makes sure earlier audio is not carried over. The offline
	 * recognizer takes precedence, matching the other branches.
	 */
	private fun initRecorder(_options: LimeStartRecorderOptions) {
		if (this.offlineRecognizer != null) {
			this.offlineStream = if (this.offlineRecognizer != null) this.offlineRecognizer!!.createStream() else null
		} else {
			this.onlineStream = if (this.onlineRecognizer != null) this.onlineRecognizer!!.createStream() else null
		}
	}
	/**
	 * The callback and recognizer checks run synchronously. Everything after the permission
	 * request runs later in its then callback.
	 */
	override fun startRecorder(options: LimeStartRecorderOptions) {
		if (this.recorderCallback == null) {
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010010))
			return
		}
		if (this.offlineRecognizer == null && this.onlineRecognizer == null) {
			options.fail?.invoke(LimeSherpaOnnxFailImpl(9010003))
			return
		}
		// A running recorder is stopped and released first. Its loop then sees that its recorder
		// is no longer the current one and exits.
		if (this.audioRecord != null) {
			this.stopRecorder()
			this.lastSentence = ""
			this.sentences = _uA<String>()
			this.index = 0
		}
		try {
			this.checkSelfPermission().then(fun(granted: Boolean) {
				if (granted) {
					// Reset for the new recording, so indexes and accumulated lines start from 0.
					this.lastSentence = ""
					this.sentences = _uA<String>()
					this.index = 0
					if (this.audioRecord == null) {
						this.initRecorder(options)
						// The rate defaults to 16000 Hz, mono, 16-bit. The buffer is minBufferSize
						// bytes, so each read yields at most minBufferSize / 2 samples.
						val sampleRate = (this.options.sampleRate ?: 16000).toInt()
						val channelConfig = AudioFormat.CHANNEL_IN_MONO
						val audioFormat = AudioFormat.ENCODING_PCM_16BIT
						val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
						val audioRecord: AudioRecord = AudioRecord(
							MediaRecorder.AudioSource.MIC, //音频源
							sampleRate,  //采样率,以赫兹测量
							channelConfig,  //通道配置
							audioFormat,
							minBufferSize
						)
						this.audioRecord = audioRecord
						// The elvis binds tighter than ==, so this returns when neither stream
						// exists, before recording starts.
						if (this.offlineStream ?: this.onlineStream == null) {
							return
						}
						if (this.offlineRecognizer ?: this.onlineRecognizer == null) {
							return
						}
						// isRecording is set before the worker is queued so that its loop
						// condition holds on the first check.
						audioRecord.startRecording()
						this.isRecording = true
						if (this.offlineRecognizer != null) {
							val stream = this.offlineStream!!
							val recognizer = this.offlineRecognizer!!
							// Each read is appended to the one offline stream and the whole stream
							// is decoded again. The reported text therefore grows over the
							// recording, and the sentence list is left empty.
							UTSAndroid.getDispatcher("io").async({ lock.read {
								var audioBuffer = ByteArray(minBufferSize)
								// The loop ends when stopRecorder clears isRecording or replaces
								// its recorder. The stream is never reset here, so each result
								// covers all audio accepted since the start.
								while (this.isRecording && this.audioRecord === audioRecord) {
									val bytes = audioRecord.read(audioBuffer, 0, minBufferSize)
									if (bytes > 0) {
										val floatAudioData = this.convertBytesToFloat32(audioBuffer)
										stream.acceptWaveform(
											floatAudioData,
											sampleRate
										)
										recognizer.decode(stream)
										var text = recognizer.getResult(stream).text
										if (text != "") {
											if (this.lastSentence != "") {
												text += "\n" + this.lastSentence
											}
											if (text != "") {
												this.recorderCallback?.invoke(
													LimeRecognizeResult(text, _uA<String>())
												)
											}
										}
									}
								}
							} }, null)
						} else {
							val stream = this.onlineStream!!
							val recognizer = this.onlineRecognizer!!
							// The streaming loop decodes only ready frames. It uses endpoints to
							// split the recording into numbered utterances.
							UTSAndroid.getDispatcher("io").async({ lock.read {
								var audioBuffer = ByteArray(minBufferSize)
								while (this.isRecording && this.audioRecord === audioRecord) {

									val bytes = audioRecord.read(audioBuffer, 0, minBufferSize)
									if (bytes > 0) {
										val floatAudioData = this.convertBytesToFloat32(audioBuffer)
										stream.acceptWaveform(floatAudioData, sampleRate)
										while (recognizer.isReady(stream)) {
											recognizer.decode(stream)
										}
										val text = recognizer.getResult(stream).text
										var lastSentence = this.lastSentence
										// A snapshot taken before this read's update, so that a
										// callback fires only when the sentence list actually
										// changed.
										val previousSentences = this.sentences.slice()
										if (text != "") {
											// Example: at index 0, partial "hello" gives "0:
											// hello". After its endpoint, index becomes 1, and the
											// next partial "world" gives "1: world\n0: hello",
											// newest first.
											if (this.lastSentence == "") {
												lastSentence = this.index + ": " + text
											} else {
												lastSentence =
													this.index + ": " + text + "\n" + this.lastSentence
											}

											// The slot at index holds the current utterance,
											// overwritten by each longer partial until an endpoint
											// advances index.
											if (this.sentences.length > this.index) {
												this.sentences[this.index] = text
											} else {
												this.sentences.push(text)
											}
										}

										// At an endpoint the stream is reset so the next utterance
										// starts empty. Only non-empty text is committed and
										// advances index, so silent endpoints add no entries.
										val isEndpoint = recognizer.isEndpoint(stream)
										if (isEndpoint) {
											recognizer.reset(stream)
											if (text != "") {
												this.lastSentence = lastSentence
												this.index++
											}
										}
										// Lists are compared by joining with "/". The callback
										// receives the live sentences array, which this loop keeps
										// changing afterwards.
										if (previousSentences.join("/") != this.sentences.join("/")) {
											this.recorderCallback?.invoke(
												LimeRecognizeResult(
													lastSentence,
													this.sentences
												)
											)
										}
									}
								}
							} }, null)
						}
					}

				} else {
					// A false resolution is also reported as a permission failure.
					options.fail?.invoke(LimeSherpaOnnxFailImpl(9010009))
				}

			}).catch(fun(e: Any) {

				options.fail?.invoke(LimeSherpaOnnxFailImpl(9010009))

			});
		} catch (e: Throwable) {
			// Only synchronous throws land here; they are logged and no fail callback runs.
			console.warn(e)
		}
	}

	/**
	 * The flag is cleared before the recorder stops, so the loops exit on their next check.
	 * Nulling audioRecord lets the next startRecorder create a new recorder; with no recorder,
	 * only the flag changes.
	 */
	override fun stopRecorder() {
		this.isRecording = false
		this.audioRecord?.stop()
		this.audioRecord?.release()

		this.audioRecord = null
	}
}
