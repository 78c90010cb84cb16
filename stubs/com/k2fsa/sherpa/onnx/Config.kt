// Stand-in for the sherpa-onnx engine's configuration classes, whose JVM packages no registry here
// serves: the fields that the recognizer plug-in sets.
package com.k2fsa.sherpa.onnx

class OnlineParaformerModelConfig(var encoder: String = "", var decoder: String = "")
class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")
class OnlineNeMoCtcModelConfig(var model: String = "")
class OnlineZipformer2CtcModelConfig(var model: String = "")

class OnlineModelConfig(
	var paraformer: OnlineParaformerModelConfig = OnlineParaformerModelConfig(),
	var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
	var neMoCtc: OnlineNeMoCtcModelConfig = OnlineNeMoCtcModelConfig(),
	var zipformer2Ctc: OnlineZipformer2CtcModelConfig = OnlineZipformer2CtcModelConfig(),
	var tokens: String = "",
	var numThreads: Int = 1,
	var debug: Boolean = false,
	var provider: String = "cpu",
	var modelType: String = "",
)

/**
 * Only the model settings are present. The sherpa-onnx class also carries feature, endpoint and
 * decoding settings.
 */
class OnlineRecognizerConfig(var modelConfig: OnlineModelConfig = OnlineModelConfig())

class OfflineParaformerModelConfig(var model: String = "")
class OfflineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")
class OfflineWhisperModelConfig(var encoder: String = "", var decoder: String = "")
class OfflineNemoEncDecCtcModelConfig(var model: String = "")
class OfflineSenseVoiceModelConfig(var model: String = "")
class OfflineMoonshineModelConfig(
	var preprocessor: String = "",
	var encoder: String = "",
	var uncachedDecoder: String = "",
	var cachedDecoder: String = "",
)
class OfflineFireRedAsrModelConfig(var encoder: String = "", var decoder: String = "")
class OfflineDolphinModelConfig(var model: String = "")

class OfflineModelConfig(
	var paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
	var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
	var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
	var nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
	var teleSpeech: String = "",
	var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
	var moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
	var fireRedAsr: OfflineFireRedAsrModelConfig = OfflineFireRedAsrModelConfig(),
	var dolphin: OfflineDolphinModelConfig = OfflineDolphinModelConfig(),
	var tokens: String = "",
	var numThreads: Int = 1,
	var debug: Boolean = false,
	var modelType: String = "",
)

class OfflineRecognizerConfig(var modelConfig: OfflineModelConfig = OfflineModelConfig())

/**
 * Unlike the sherpa-onnx class, there is no threshold field. The stub Vad judges speech by
 * SPEECH_RMS instead.
 */
class SileroVadModelConfig(
	var model: String = "",
	var minSilenceDuration: Float = 0.25f,
	var minSpeechDuration: Float = 0.25f,
	var windowSize: Int = 512,
)

class VadModelConfig(
	var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
	var numThreads: Int = 1,
	var debug: Boolean = false,
)
