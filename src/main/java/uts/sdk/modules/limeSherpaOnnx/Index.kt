/*
 * Holds the module's shared error table and its entry points: uesSherpaOnnx builds a recognizer
 * from typed options, and the ByJs functions adapt JSON options for the JavaScript side.
 * uesSherpaOnnxByJs copies every option field and wraps the success and fail callbacks. It then
 * builds the recognizer, wraps it in LimeSherpaOnnxRecognizerByJsProxy and registers that proxy
 * with UTSBridge. Failure objects take their subject from UniErrorSubject and look up their
 * message in MyAPIErrors.
 */
package uts.sdk.modules.limeSherpaOnnx

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts._uA
import java.io.File

val UniErrorSubject: String = "lime-sherpa-onnx"

/**
 * Codes 9010001 to 9010011 map to user-facing messages; a code not listed here gives
 * LimeSherpaOnnxFailImpl an empty message.
 */
val MyAPIErrors: Map<Number, String> = Map(
	_uA(
		_uA(
			9010001,
			"无效音频文件路径"
		),
		_uA(
			9010002,
			"无法读取音频文件"
		),
		_uA(
			9010003,
			"初始化失败"
		),
		_uA(
			9010004,
			"识别失败"
		),
		_uA(
			9010005,
			"模型加载失败"
		),
		_uA(
			9010006,
			"VAD模型加载失败"
		),
		_uA(
			9010007,
			"Paraformer模型加载失败"
		),
		_uA(
			9010008,
			"Tokens文件加载失败"
		),
		_uA(
			9010009,
			"录音权限被拒绝文件加载失败"
		),
		_uA(
			9010010,
			"未注册录音监听器"
		),
		_uA(
			9010011,
			"无录音设备(麦克风)"
		)
	)
)

val uesSherpaOnnx = fun(options : UesSherpaOnnxOptions) : LimeSherpaOnnxRecognizer {
	return LimeSherpaOnnxImpl(options)
}

fun getResourcePath(path : String?) : String? {
	if (path == null) {
		return null
	}
	if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")) {
		return null
	}
	if (path.startsWith("file://")) {
		return path.substring(7)
	}
	if (path.startsWith("unifile://")) {
		return UTSAndroid.convert2AbsFullPath(path)
	}
	return UTSAndroid.convert2AbsFullPath(path)
}

fun isExists(path : String?) : Boolean {
	if (path == null) {
		return false
	}
	return File(path).exists()
}

fun getResourcePathByJs(path : String?) : String? {
	return getResourcePath(path)
}

fun uesSherpaOnnxByJs(options : UesSherpaOnnxOptionsJSONObject) : Int {
	var _instance = uesSherpaOnnx(UesSherpaOnnxOptions(modelPath = options.modelPath, model = options.model, encoder = options.encoder, decoder = options.decoder, joiner = options.joiner, preprocessor = options.preprocessor, uncachedDecoder = options.uncachedDecoder, cachedDecoder = options.cachedDecoder, tokens = options.tokens, tokensPath = options.tokensPath, vad = options.vad, vadModelPath = options.vadModelPath, provider = options.provider, sampleRate = options.sampleRate, numThreads = options.numThreads, modelType = options.modelType, mode = options.mode, enableVad = options.enableVad, success = fun() {
		options.success?.invoke()
	}, fail = fun(res) {
		options.fail?.invoke(res)
	}))
	// The JavaScript side gets back the Int that UTSBridge assigns to the registered proxy.
	return UTSBridge.registerJavaScriptClassInstance(LimeSherpaOnnxRecognizerByJsProxy(_instance))
}
