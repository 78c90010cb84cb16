/*
 * Wraps Android TextToSpeech to speak the text in an Option and report progress through that
 * option's callbacks. startSpeaking builds the engine lazily through init, which runs its callback
 * only after the asynchronous onInit succeeds. The last text and utterance id stay in txt and id,
 * so continueSpeaking can queue them again after pauseSpeaking. release shuts the engine down and
 * clears that state.
 */
package uts.sdk.modules.xwqTtsSpeaker

import android.os.Bundle
import android.speech.tts.TextToSpeech
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.toString
import java.util.Locale

open class CreateTTSSpeaker {
    private var tts : TextToSpeech? = null
    private var txt : String = ""
    private var id : String = ""
    open var currentPlaybackPosition: Int? = null

    /**
     * If an engine already exists, cb runs at once, so a later call's callbacks, rate, pitch and
     * engine name are ignored.
     */
    private fun init(options:Option,cb:()->Unit){
        var name = options.enginesName
        console.log(name)
        if(tts != null){
            cb()
            return
        }
        // The engine starts asynchronously, and name selects the engine package. cb is deferred
        // until onInit reports success.
        tts = TextToSpeech(UTSAndroid.getUniActivity()!!, object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if (status == TextToSpeech.SUCCESS) {
                    val result = tts?.setLanguage(Locale.CHINA)
                    if (options.speechRate != null) {
                        this@CreateTTSSpeaker.tts?.setSpeechRate(options.speechRate!!.toFloat())
                    }
                    // On missing or unsupported language data, fail is called and cb is skipped,
                    // but tts stays non-null, so the next call runs cb directly.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        if (options.fail != null) {
                            options.fail?.invoke(Info("error", "语言数据缺失或不支持"))
                        }
                        return
                    }
                    cb()
                } else {
                    if (options.fail != null) {
                        options.fail?.invoke(Info("error", "TTS初始化失败"))
                    }
                }
            }
        }, name)

        // Progress events pass only the utterance id to the option's handlers. Range starts are
        // reported as boundaries without their offsets.
        this.tts?.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                if (options.onStart != null) {
                    options.onStart?.invoke(SpeechEvent(utteranceId))
                }
            }

            override fun onDone(utteranceId: String?) {
                if (options.onEnd != null) {
                    options.onEnd?.invoke(SpeechEvent(utteranceId))
                }
            }

            override fun onError(utteranceId: String?) {
                if (options.onError != null) {
                    options.onError?.invoke(SpeechEvent(utteranceId))
                }
            }

            override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                if (options.onBoundary != null) {
                    options.onBoundary?.invoke(SpeechEvent(utteranceId))
                }
            }
        })
        if (options.speechRate != null) {
            this.tts?.setSpeechRate(options.speechRate!!.toFloat())
        }

        // Falls back to a pitch of 1 when the option gives none.
        this.tts?.setPitch((options.pitch ?: 1).toFloat())
    }

    fun startSpeaking(options: Option) {
        init(options,fun(){
            txt = options.content
            if(tts != null){
                val bundle = Bundle()
                // The current time in milliseconds, as base-10 text, tags the utterance so
                // progress callbacks receive the same id.
                id = Date.now().toString(10)
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id)
                // QUEUE_FLUSH drops anything still queued or playing before this text starts.
                this.tts?.speak(options.content,TextToSpeech.QUEUE_FLUSH,bundle, id)
            }
        })
    }

    fun pauseSpeaking() {
        if(tts != null){
            // stop discards the rest of the utterance and saves no position, so resuming replays
            // txt from its beginning.
            this.tts?.stop()
        }
    }

    fun continueSpeaking() {
        if(tts != null){
            var bundle = Bundle()
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.id)
            // QUEUE_ADD appends the saved text behind anything already queued, reusing the earlier
            // utterance id.
            this.tts?.speak(this.txt,TextToSpeech.QUEUE_ADD,bundle, this.id)
        }
    }

    fun getEngines(): UTSArray<String> {
        var names : UTSArray<String> = UTSArray<String>()
        if(tts != null){
            val engines = tts?.getEngines()
            for (i in 0 until engines!!.size) {
                val engineInfo: TextToSpeech.EngineInfo = engines.get(i)
                val name = engineInfo.name
                names.push(name)
            }
        }
        return names
    }

    fun setSpeechRate(speechRate: Number) {
        this.tts?.setSpeechRate(speechRate.toFloat())
    }

    /**
     * Only acts when an engine exists. Afterwards tts is null, so the next startSpeaking builds
     * and configures a new engine.
     */
    fun release(){
        if(tts != null){
            this.tts?.shutdown()
            this.tts = null
            this.txt = ""
            this.currentPlaybackPosition = null
            this.id = ""
        }
    }
}
