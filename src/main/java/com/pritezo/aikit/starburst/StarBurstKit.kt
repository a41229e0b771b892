/*
 * Connects the AiKit interface to the StarBurst SDK. init() resets the SDK-global auth, chat
 * transport and auth-command state, initializes the SDK, wires the Bluetooth message bridge and
 * the connection callbacks, and starts Bluetooth init; release() tears this down. Each init takes
 * a new generation from StarBurstInitCallbackGate, and every connection and BT init callback is
 * checked against it, so callbacks from an earlier init or after release are dropped. Connection
 * state reaches subscribers as the Int stream from observeAuthState(). The companion maps locale
 * strings to SDK LanguageType values and hands out intent request ids.
 */
package com.pritezo.aikit.starburst

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IConnectionCallback
import com.pellanex.sdk.api.VadConfig
import com.pellanex.sdk.business.MultiModalChatManager
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.utils.SobLog
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.starburst.internal.InternalAiAudioAbility
import com.pritezo.aikit.starburst.internal.InternalAiChatAbility
import com.pritezo.aikit.starburst.internal.InternalAiTextAbility
import com.pritezo.aikit.starburst.internal.MyA2dpManager
import com.pritezo.aikit.starburst.internal.MyImageConverter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

@SuppressLint("StaticFieldLeak")
class StarBurstKit(
    val context: Context,
) : AiKit {

    override val text: AiTextAbility by lazy { InternalAiTextAbility() }
    override val audio: AiAudioAbility by lazy { InternalAiAudioAbility(context) }
    /**
     * Built on first access. Its reuse check is true only when the gate reports the current BT
     * init ready and the SDK reports authentication; any exception from that query counts as
     * false.
     */
    override val chat: AiChatAbility by lazy {
        InternalAiChatAbility(context) {
            isBtInitReady() && runCatching {
                StarBurstSdk.getInstance().clientApi.hasAuthentication()
            }.getOrDefault(false)
        }
    }

    /**
     * Set by the SDK through setReceivedCallBack during init. Until then, sendInitData drops its
     * bytes.
     */
    private var btReceiver: IBtReceiverCallback? = null
    /**
     * Main-looper handler through which the connection callbacks and the BT init failure state are
     * delivered.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A trace id set here is consumed only by the next init(), which swaps it back to null.
     */
    private val pendingInitStartupId = AtomicReference<String?>(null)
    private val initCallbackGate = StarBurstInitCallbackGate()
    fun setInitStartupTrace(startupId: String?) = pendingInitStartupId.set(startupId)

    init {
        SobLog.MAX_LOG_SIZE_MB = 5
    }

    // 0 = disconnected, 1 = failed, 2 = connected, 3 = authenticated
    private val authState = PublishSubject.create<Int>()

    fun updateCustomPrompt(customPrompt: String?) {
        StarBurstSdk.getInstance().user_custom_prompt_init(customPrompt)
    }

    /**
     * True from the first success, or a recovered success, of the current generation until the
     * next begin or invalidate.
     */
    fun isBtInitReady(): Boolean = initCallbackGate.isReady()

    /**
     * Runs [action] on the main thread, unless the init generation it belongs to is no longer current.
     */
    private fun dispatchConnectionCallback(
        generation: Long,
        startupId: String,
        callback: String,
        action: () -> Unit,
    ) {
        // The generation is checked when the posted block runs on the main thread, not when it is
        // posted, so a callback queued before release() or a newer init() is dropped.
        mainHandler.post {
            if (!initCallbackGate.isCurrent(generation)) {
                logIgnoredConnectionCallback(startupId, callback)
                return@post
            }
            action()
        }
    }

    override fun init(params: AiKit.InitParams, handler: AiKit.InitHandler) {
        // Starting the new generation first makes every callback still pending from a previous
        // init stale before any SDK state is reset.
        val begin = initCallbackGate.begin()
        val initStartedAt = SystemClock.elapsedRealtime()
        // Without a pending trace, an id is built from the wall-clock time. initStartedAt uses
        // elapsedRealtime, so the sinceInitMs values are not affected by clock changes.
        val initStartupId = pendingInitStartupId.getAndSet(null)
            ?: "native-init-${System.currentTimeMillis()}"
        Timber.tag("AIChatStartup").i(
            "startupId=$initStartupId stage=starburst_init result=started hasMac=${params.macAddress.isNotBlank()} customPromptLength=${params.customPrompt?.length ?: 0}"
        )
        // PublishSubject does not replay, so only current subscribers see this reset to the
        // disconnected state.
        authState.onNext(0)
        // A full init never keeps cached authentication.
        runCatching { AuthInfoManager.clearAuthInfo(context) }
            .onSuccess {
                Timber.tag("AIChatStartup")
                    .i("startupId=$initStartupId stage=sdk_auth_reset result=success reason=full_init")
            }
            .onFailure {
                Timber.tag("AIChatStartup")
                    .w(it, "startupId=$initStartupId stage=sdk_auth_reset result=failed reason=full_init")
            }
        // As with the auth reset, a failure here is only logged and init continues.
        runCatching {
            MultiModalChatManager.getInstance(context).release()
        }.onSuccess {
            Timber.tag("AIChatStartup")
                .i("startupId=$initStartupId stage=chat_transport_reset result=success reason=full_init")
        }.onFailure {
            Timber.tag("AIChatStartup")
                .w(it, "startupId=$initStartupId stage=chat_transport_reset result=failed reason=full_init")
        }
        // previous is the value resetToDefault returned. current is logged from DEFAULT_CMD
        // (0x4f), not read back.
        val previousAuthCmd = StarBurstBtAuthCmdReset.resetToDefault()
        Timber.tag("AIChatStartup").i(
            "startupId=$initStartupId stage=bt_auth_cmd_reset result=success previous=0x${Integer.toHexString(previousAuthCmd)} current=0x${Integer.toHexString(StarBurstBtAuthCmdReset.DEFAULT_CMD)} reason=full_init"
        )

        // Runs after all the resets above; the prompt and the earphone recorder setting are
        // applied right after it.
        StarBurstSdk.getInstance().init(context, true, params.channel)
        StarBurstSdk.getInstance().user_custom_prompt_init(params.customPrompt)
        StarBurstSdk.getInstance().audioRecorder.setRecoderFromEarphone(true)

        // Reapplies the same 5 MB limit, this time after the SDK init call.
        SobLog.MAX_LOG_SIZE_MB = 5

        // Bridges Bluetooth data both ways. Bytes the SDK sends out go to the handler's
        // receiveInitData, with null data dropped. Bytes the app passes to sendInitData go to the
        // receiver the SDK registers here.
        StarBurstSdk.getInstance().clientApi.deviceManager.setBtMsgCallBack(object : IBtMsgCallback {
            override fun setReceivedCallBack(receivedCallBack: IBtReceiverCallback?) {
                this@StarBurstKit.btReceiver = receivedCallBack
            }

            override fun toSend(data: ByteArray?) {
                data?.let {
                    handler.receiveInitData(it)
                }
            }
        })

        // Each connection callback runs on the main thread through dispatchConnectionCallback,
        // bound to this init's generation, and then pushes the matching state value.
        StarBurstSdk.getInstance().clientApi.setConnectionCallback(object : IConnectionCallback {
            override fun onIotDisconnected() {
                dispatchConnectionCallback(begin, initStartupId, "iot_disconnected") {
                    Timber.tag(TAG).d("onIotDisconnected")
                    Timber.tag("AIChatStartup").i(
                        "startupId=$initStartupId stage=starburst_iot result=disconnected sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                    )
                    authState.onNext(0)
                }
            }

            override fun onIotConnected() {
                dispatchConnectionCallback(begin, initStartupId, "iot_connected") {
                    Timber.tag(TAG).d("onIotConnected")
                    Timber.tag("AIChatStartup").i(
                        "startupId=$initStartupId stage=starburst_iot result=connected sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                    )
                    authState.onNext(2)
                }
            }

            override fun onIotConnectFailure(
                errorMsg: String?,
                errorCode: Int
            ) {
                dispatchConnectionCallback(begin, initStartupId, "iot_failed") {
                    Timber.tag(TAG).d("onIotConnectFailure")
                    Timber.tag("AIChatStartup").i(
                        "startupId=$initStartupId stage=starburst_iot result=failed errorCode=$errorCode sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                    )
                    authState.onNext(1)
                }
            }

            override fun onAuthentication() {
                dispatchConnectionCallback(begin, initStartupId, "auth_success") {
                    Timber.tag(TAG).d("onAuthentication")
                    Timber.tag("AIChatStartup").i(
                        "startupId=$initStartupId stage=starburst_auth result=success sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                    )
                    authState.onNext(3)
                }
            }
        })

        StarBurstSdk.getInstance().clientApi.deviceManager.initBtHandler(object :
            IOnBtInitStateListener {
            // This callback is not posted to the main thread: the gate decides, and
            // handler.onInitSuccess runs on the SDK's calling thread. Only FIRST_SUCCESS notifies
            // the handler. A RECOVERED_SUCCESS only logs, though the gate has already made
            // isBtInitReady true.
            override fun onSuccess() {
                when (initCallbackGate.onSuccess(begin)) {
                    StarBurstInitCallbackResult.FIRST_SUCCESS -> {
                        Timber.tag(TAG).d("initBtHandler success")
                        Timber.tag("AIChatStartup").i(
                            "startupId=$initStartupId stage=starburst_bt_init result=success sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                        )
                        handler.onInitSuccess()
                    }

                    StarBurstInitCallbackResult.RECOVERED_SUCCESS -> Timber.tag("AIChatStartup").i(
                        "startupId=$initStartupId stage=starburst_bt_init result=recovered callback=success reason=late_success_after_failure sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                    )

                    else -> logIgnoredBtCallback(initStartupId, "success", initStartedAt)
                }
            }

            // The failure state is posted to the main thread, while handler.onInitFail is called
            // at once, so the handler hears of the failure before authState emits 1. A failure
            // after any success of this generation is ignored.
            override fun onFail() {
                when (initCallbackGate.onFailure(begin)) {
                    StarBurstInitCallbackResult.FIRST_FAILURE -> {
                        Timber.tag(TAG).d("initBtHandler fail")
                        Timber.tag("AIChatStartup").i(
                            "startupId=$initStartupId stage=starburst_bt_init result=failed sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
                        )
                        dispatchConnectionCallback(begin, initStartupId, "bt_init_failed") { authState.onNext(1) }
                        handler.onInitFail()
                    }

                    else -> logIgnoredBtCallback(initStartupId, "failed", initStartedAt)
                }
            }

        })

        // The image converter, the A2DP manager and the VAD settings are set after initBtHandler
        // has been called.
        StarBurstSdk.getInstance().setImageConverter(MyImageConverter(context))
        StarBurstSdk.getInstance().setA2dpManager(MyA2dpManager())

        // All six trailing-silence rules and the silence-detected length share the value 900, and
        // energy VAD is turned off.
        val vadConfig = VadConfig()
            .setSpeechNoiseThres(0.9F)
            .setMinSpeechLength(240)
            .setSilenceDetectedLength(900)
            .setRule1MinTrailingSilence(900)
            .setRule2MinTrailingSilence(900)
            .setRule3MinTrailingSilence(900)
            .setRule4MinTrailingSilence(900)
            .setRule5MinTrailingSilence(900)
            .setRule6MinTrailingSilence(900)
            .setEnergyVadEnable(false)
            .setEnergyVadMinDb(-45)
        StarBurstSdk.getInstance().clientApi.setVadConfig(vadConfig)
    }

    /**
     * Invalidating first does two things before the SDK client is released: queued main-thread
     * callbacks and late BT init callbacks of the old generation are ignored, and isBtInitReady
     * becomes false.
     */
    override fun release() {
        initCallbackGate.invalidate()
        pendingInitStartupId.set(null)
        authState.onNext(0)
        StarBurstSdk.getInstance().clientApi.release()
    }

    /**
     * Forwards app-side BT bytes to the SDK receiver. Before init registers one, the bytes are
     * dropped.
     */
    override fun sendInitData(bytes: ByteArray) {
        btReceiver?.onReceicerData(bytes)
    }

    /**
     * Returns the subject itself, typed as Observable. Subscribers get only the states emitted
     * after they subscribe.
     */
    override fun observeAuthState(): Observable<Int> {
        return authState
    }

    companion object {
        private const val TAG = "Star#Kit"
        /**
         * Table checked first by foundLanguage, by exact key and then by key ignoring case, before
         * the SDK enum is searched.
         */
        private val languageTypeByLocale: Map<String, LanguageType> = mapOf(
            "" to LanguageType.AUTO,
            "zh-CN" to LanguageType.ZH_CN,
            "cant" to LanguageType.CANT,
            "sc" to LanguageType.SICHUAN,
            "en-US" to LanguageType.EN_US,
            "ja-JP" to LanguageType.JA_JP,
            "ko-KR" to LanguageType.KO_KR,
            "fr-FR" to LanguageType.FR_FR,
            "es-MX" to LanguageType.ES_MX,
            "pt-BR" to LanguageType.PT_BR,
            "id-ID" to LanguageType.ID_ID,
            "ms-MY" to LanguageType.MS_MY,
            "de-DE" to LanguageType.DE_DE,
            "fil-PH" to LanguageType.FIL_PH,
            "th-TH" to LanguageType.TH_TH,
            "ar-SA" to LanguageType.AR_SA,
            "vi" to LanguageType.VI,
            "ru-RU" to LanguageType.RU_RU,
            "ru" to LanguageType.RU,
            "da" to LanguageType.DA,
            "el" to LanguageType.EL,
            "fi" to LanguageType.FI,
            "he" to LanguageType.HE,
            "hi" to LanguageType.HI,
            "it" to LanguageType.IT,
            "nl" to LanguageType.NL,
            "no" to LanguageType.NO,
            "pl" to LanguageType.PL,
            "sv" to LanguageType.SV,
            "sw" to LanguageType.SW,
            "tr" to LanguageType.TR,
            "bn" to LanguageType.BN,
            "ro" to LanguageType.RO,
            "ne" to LanguageType.NE,
            "uk" to LanguageType.UK,
            "cs" to LanguageType.CS,
            "cy" to LanguageType.CY,
            "hu" to LanguageType.HU,
            "is" to LanguageType.IS,
            "ka" to LanguageType.KA,
            "kk" to LanguageType.KK,
            "lb" to LanguageType.LB,
            "lv" to LanguageType.LV,
            "ml" to LanguageType.ML,
            "sk" to LanguageType.SK,
            "sl" to LanguageType.SL,
            "sr" to LanguageType.SR,
            "te" to LanguageType.TE,
            "ca" to LanguageType.CA,
            "ta" to LanguageType.TA,
            "ur" to LanguageType.UR,
            "hr" to LanguageType.HR,
            "bg" to LanguageType.BG,
            "lt" to LanguageType.LT,
            "la" to LanguageType.LA,
            "mi" to LanguageType.MI,
            "fa" to LanguageType.FA,
            "az" to LanguageType.AZ,
            "kn" to LanguageType.KN,
            "et" to LanguageType.ET,
            "mk" to LanguageType.MK,
            "br" to LanguageType.BR,
            "eu" to LanguageType.EU,
            "hy" to LanguageType.HY,
            "mn" to LanguageType.MN,
            "bs" to LanguageType.BS,
            "sq" to LanguageType.SQ,
            "gl" to LanguageType.GL,
            "mr" to LanguageType.MR,
            "pa" to LanguageType.PA,
            "si" to LanguageType.SI,
            "km" to LanguageType.KM,
            "sn" to LanguageType.SN,
            "yo" to LanguageType.YO,
            "so" to LanguageType.SO,
            "af" to LanguageType.AF,
            "oc" to LanguageType.OC,
            "be" to LanguageType.BE,
            "tg" to LanguageType.TG,
            "sd" to LanguageType.SD,
            "gu" to LanguageType.GU,
            "am" to LanguageType.AM,
            "yi" to LanguageType.YI,
            "lo" to LanguageType.LO,
            "uz" to LanguageType.UZ,
            "fo" to LanguageType.FO,
            "ht" to LanguageType.HT,
            "ps" to LanguageType.PS,
            "tk" to LanguageType.TK,
            "nn" to LanguageType.NN,
            "mt" to LanguageType.MT,
            "sa" to LanguageType.SA,
            "my" to LanguageType.MY,
            "bo" to LanguageType.BO,
            "mg" to LanguageType.MG,
            "as" to LanguageType.AS,
            "tt" to LanguageType.TT,
            "haw" to LanguageType.HAW,
            "ln" to LanguageType.LN,
            "ha" to LanguageType.HA,
            "ba" to LanguageType.BA,
            "jw" to LanguageType.JW,
            "su" to LanguageType.SU,
        )

        /**
         * Process-wide counter shared by every StarBurstKit and chat instance; the first id is
         * "1".
         */
        private val atomicRequestId = AtomicInteger(0)

        private fun logIgnoredConnectionCallback(startupId: String, callback: String) {
            Timber.tag("AIChatStartup").i(
                "startupId=$startupId stage=starburst_connection result=ignored callback=$callback reason=stale_generation"
            )
        }

        private fun logIgnoredBtCallback(startupId: String, callback: String, initStartedAt: Long) {
            Timber.tag("AIChatStartup").i(
                "startupId=$startupId stage=starburst_bt_init result=ignored callback=$callback reason=stale_or_terminal_delivered sinceInitMs=${SystemClock.elapsedRealtime() - initStartedAt}"
            )
        }

        /**
         * Used as the intent requestId when the SDK sends none. incrementAndGet keeps the ids
         * distinct across threads within the process.
         */
        internal fun intentRequestId(): String = atomicRequestId.incrementAndGet().toString()

        /**
         * Resolves in this order: exact table key, table key ignoring case, an SDK LanguageType
         * whose language equals the locale ignoring case, a match on the part before or after the
         * first hyphen, and finally AUTO. Example: "EN-us" misses the exact key but matches
         * "en-US" ignoring case, so it returns EN_US.
         */
        internal fun foundLanguage(locale: String): LanguageType {
            languageTypeByLocale[locale]?.let {
                Timber.tag(TAG).d("foundLanguage exact locale:$locale type:$it")
                return it
            }

            languageTypeByLocale.entries.firstOrNull { (key, _) ->
                key.equals(locale, ignoreCase = true)
            }?.value?.let {
                Timber.tag(TAG).d("foundLanguage ignoreCase locale:$locale type:$it")
                return it
            }

            // Only '-' separates the parts, so a locale such as "en_US" gives lang "en_US" and no
            // region.
            val targetParts = locale.split("-")
            val lang = targetParts.getOrNull(0)
            val region = targetParts.getOrNull(1)

            // Both fallbacks are overwritten on each match, so the last matching enum in
            // declaration order wins. A language match is preferred over a region match.
            var semanticFallback: LanguageType? = null
            var regionFallback: LanguageType? = null

            for (languageType in LanguageType.values()) {
                // The search never picks AUTO; AUTO is only the final default.
                if (languageType == LanguageType.AUTO) continue

                if (locale.equals(languageType.language, ignoreCase = true)) {
                    Timber.tag(TAG).d("foundLanguage sdk locale:$locale type:$languageType")
                    return languageType
                }

                // Example: for locale "xx-YY", an enum whose language is "xx-ZZ" becomes the
                // language fallback and one with "aa-YY" becomes the region fallback. The language
                // fallback is returned.
                val languageParts = languageType.language.split("-")
                if (lang != null && lang.equals(languageParts.getOrNull(0), ignoreCase = true)) {
                    semanticFallback = languageType
                }
                if (region != null && region.equals(languageParts.getOrNull(1), ignoreCase = true)) {
                    regionFallback = languageType
                }
            }

            val foundLanguage = semanticFallback ?: regionFallback ?: LanguageType.AUTO
            Timber.tag(TAG).d("foundLanguage fallback locale:$locale type:$foundLanguage")
            return foundLanguage
        }

    }
}

internal const val TAG_PREFIX = "Star#"

/**
 * Same text as the "AIChatStartup" literal passed to Timber.tag throughout these files.
 */
internal const val AI_CHAT_STARTUP_TAG = "AIChatStartup"
