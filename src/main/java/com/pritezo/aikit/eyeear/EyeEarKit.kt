/*
 * Implements AiKit on top of the EApiCore SDK. Construction turns on SDK logging and PCM saving.
 * Init passes the device MAC address and app package to the SDK, and its callbacks report to the
 * caller's handler and then push a number into authState. Audio and chat go to lazily built
 * internal objects, text goes to a lazily built text ability, and diet plan and health fall back
 * to AiKit's defaults. The companion keeps atomic counters for request and dialog ids, plus
 * language and intent helpers.
 */
package com.pritezo.aikit.eyeear

import android.content.Context
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.types.FunctionType
import com.daltenix.eyeEar.utils.AILanguageCode
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.AiDietPlanAbility
import com.pritezo.aikit.AiHealthAbility
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.eyeear.internal.InternalAiAudioAbility
import com.pritezo.aikit.eyeear.internal.InternalAiChatAbility
import com.pritezo.aikit.eyeear.internal.InternalAiTextAbility
import com.pritezo.aikit.model.AiAsrResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class EyeEarKit(val context: Context) :
    com.pritezo.aikit.AiKit {

    companion object {

        const val DEFAULT_CHANNEL = "YOUR_CHANNEL_KEY"

        private const val TAG = TAG_PREFIX + "Kit"

        /**
         * These counters are shared by every EyeEarKit instance. The first intentRequestId call
         * returns "1", and dialogId starts at 1 on its own counter.
         */
        private val atomicRequestId = AtomicInteger(0)
        private val atomicDialogId = AtomicInteger(0)

        fun setTestEnvironment(isTestEnvironment: Boolean) {
            EApiCore.get().setGPTDebugEnable(isTestEnvironment)
        }

        fun setDenoiseEnable(enabled: Boolean) {
            EApiCore.get().setDenoiseEnable(enabled)
        }

        /**
         * EE's chat supported language code list
         */
        fun getAIChatLanguageCodes(): List<String> {
            return AILanguageCode.values().map { it.code }
        }

        fun initParamsEquivalent(a: AiKit.InitParams, b: AiKit.InitParams): Boolean {
            // Only the MAC address is compared, so params that differ only in customPrompt or
            // other fields count as equivalent.
            return a.macAddress == b.macAddress
        }

        internal fun foundTranslateLanguage(locale: String): String {
            // Traced: "zh-CN" gives "cn", "zh-HK" gives "cht", "zh-yue" gives "yue", and "en-US"
            // splits to its first part, "en".
            val local = locale.lowercase(Locale.US)
            return if (local.contains("zh") || local.contains("cn")) {
                if (local.contains("yue")) {
                    "yue"
                } else {
                    if (local.contains("cn")) "cn" else "cht"
                }
            } else {
                val datas = local.split("-")
                return datas.getOrNull(0) ?: datas.getOrNull(1) ?: "en"
            }
        }

        internal fun foundLocaleLanguage(locale: String): String {
            return locale
        }

        fun supportsIntentReply(intent: String): Boolean {
            // The intent is trimmed first, so " dialog.exit " and a whitespace-only intent both
            // return false.
            return when (intent.trim()) {
                "find.phone", "device.shutdown", "dialog.exit", "" -> false
                else -> true
            }
        }

        internal fun intentRequestId(): String {
            return atomicRequestId.incrementAndGet().toString()
        }

        internal fun dialogId(): Int {
            return atomicDialogId.incrementAndGet()
        }
    }

    override val dietPlan: AiDietPlanAbility
        get() = super.dietPlan
    override val health: AiHealthAbility
        get() = super.health

    init {
        // These SDK settings are applied at construction, so they are in place before init runs.
        EApiCore.get().setLogCatEnabled(true)
        EApiCore.get().setNeedSavePcmFile(true, true)
    }

    private val internalAudio by lazy {
        InternalAiAudioAbility(context)
    }

    private val internalChat by lazy {
        InternalAiChatAbility(context)
    }

    override fun sendInitData(bytes: ByteArray) {
    }

    override fun init(params: AiKit.InitParams, handler: AiKit.InitHandler) {
        val customPrompt = params.customPrompt
        // Only the prompt's length is logged, never its text, and the prompt is not passed to the
        // SDK.
        if (!customPrompt.isNullOrEmpty()) Timber.tag(TAG).w("init: customPrompt not supported by EyeEar SDK, ignored (length=%d)", customPrompt.length)
        EApiCore.get().run {
            // On success the handler is told before authState emits 3; on failure it is told
            // before authState emits 1.
            initCore(
                InitBody(
                    macAddress = params.macAddress,
                    appKey = DEFAULT_CHANNEL,
                    functionType = FunctionType.AI_EYE.type,
                    appId = context.packageName
                ),
                onSuccess = { localId: Int ->
                    Timber.tag(TAG).i("init success:${if (localId > 0) "oversea" else "china"}")
                    handler.onInitSuccess()
                    authState.onNext(3)
                },
                onFail = { it: String ->
                    Timber.tag(TAG).i("init fail:$it")
                    handler.onInitFail()
                    authState.onNext(1)
                })
        }
    }

    override fun isInitParamsEquivalent(a: AiKit.InitParams, b: AiKit.InitParams): Boolean {
        return Companion.initParamsEquivalent(a, b)
    }

    override fun release() {
        // Release only emits 0; the subject is not completed and the SDK is not called.
        authState.onNext(0)
    }

    /**
     * A PublishSubject replays nothing, so observers that subscribe after init finishes miss its
     * emissions. It is created after the init block runs, so that block must not use it.
     */
    internal val authState = PublishSubject.create<Int>()

    override fun observeAuthState(): Observable<Int> {
        return authState
    }

    override val text: AiTextAbility by lazy {
        InternalAiTextAbility()
    }

    override val audio: AiAudioAbility
        get() = internalAudio

    /**
     * Calling this forces creation of the same internal audio object that audio returns.
     */
    fun fileAsr(filePath: String, locale: String, maxSpeakers: Int): Observable<AiAsrResult> {
        return internalAudio.fileAsr(filePath, locale, maxSpeakers)
    }

    override val chat: AiChatAbility
        get() = internalChat

    /**
     * Plays [text] as a TTS reply for the intent identified by [requestId]; blank text plays nothing.
     */
    fun playIntentReply(requestId: String, text: String, lang: String, voiceId: String?): Boolean {
        return internalChat.playIntentReply(requestId) {
            if (text.isBlank()) {
                Observable.empty()
            } else {
                // The qualified receiver is needed because the text parameter shadows the text
                // property inside this lambda.
                this@EyeEarKit.text.tts(text, lang, voiceId)
            }
        }
    }
}
