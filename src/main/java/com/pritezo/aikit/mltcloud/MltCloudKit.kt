/*
 * Adapts the MLT SDK, reached through the CtHelper singleton, to the AiKit interface. init gives
 * MltCloudInitRetrier a closure that starts the SDK, plus callbacks for final failure, success and
 * each retry. Each callback updates the volatile readiness flags and pushes an auth-state code on
 * a serialized PublishSubject, so late subscribers miss earlier states. The language requester is
 * invalidated before every init attempt and on release, and marked ready only on success. The
 * text, audio and chat abilities are built lazily and handed this kit.
 */
package com.pritezo.aikit.mltcloud

import android.content.Context
import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.FunctionType
import com.daltenix.ctc.base.SupportLanguageType
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.AiKit.InitHandler
import com.pritezo.aikit.AiKit.InitParams
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.mltcloud.internal.InternalAiAudioAbility
import com.pritezo.aikit.mltcloud.internal.InternalAiChatAbility
import com.pritezo.aikit.mltcloud.internal.InternalAiTextAbility
import com.pritezo.aikit.mltcloud.internal.MltSupportLanguageRequester
import com.pritezo.aikit.mltcloud.internal.sanitizeProviderError
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber

/**
 * MLT 云端 AI Kit。
 *
 * 鉴权模型（**固定 channel + 设备 MAC 地址**）：
 * - channel：内置固定值 [DEFAULT_CHANNEL]
 * - 业务标识：使用设备 MAC 地址（去除冒号）
 *
 * 内部基于 [CtHelper] 实现：
 * - [text] / [audio] / [chat]
 * - `dietPlan` / `health` → 保留 `AiKit` 默认实现
 */
class MltCloudKit @JvmOverloads constructor(
    private val context: Context,
    /**
     * 海外 ASR final 等待超时秒数，必须大于 0。
     */
    internal val overseasAsrFinalTimeoutSeconds: Long = 10,
    /**
     * 海外整轮未说话时的 final 超时秒数，必须大于 0。
     */
    internal val overseasNoSpeechFinalTimeoutSeconds: Long = 3,
    /**
     * 语音活动检测阈值，单位 dBFS。取值范围 `[-120, 0]`。
     */
    internal val speechActivityThresholdDbfs: Float = -50f,
) : AiKit {

    /**
     * A value out of range makes construction throw IllegalArgumentException. For example, a
     * timeout of 0 or a threshold of -130f is rejected.
     */
    init {
        require(overseasAsrFinalTimeoutSeconds > 0) {
            "overseasAsrFinalTimeoutSeconds must be greater than 0"
        }
        require(overseasNoSpeechFinalTimeoutSeconds > 0) {
            "overseasNoSpeechFinalTimeoutSeconds must be greater than 0"
        }
        // Both ends of the range are inclusive, so -120f and 0f are accepted.
        require(speechActivityThresholdDbfs in -120f..0f) {
            "speechActivityThresholdDbfs must be between -120 and 0"
        }
    }

    /**
     * true = 国内 SDK，false = 海外 SDK。
     * 仅在 [init] 成功后有效。
     */
    internal val isDomestic: Boolean
        get() = _isDomestic

    /**
     * MLT SDK 是否已完成 init（`CtHelper.initMagicWithParams` 成功回调）。
     */
    internal val isSdkReady: Boolean
        get() = _isSdkReady

    /** 鉴权状态流。 */
    private val _authState: Subject<Int> = PublishSubject.create<Int>().toSerialized()

    /**
     * MLT 鉴权状态流。0 = 未初始化 / 已释放，1 = 失败，2 = 重试中，3 = 已连接。
     */
    override fun observeAuthState(): Observable<Int> = _authState

    // Init 重试控制器；构造时尚不 init（等待 [init] 调用）。
    private val initRetrier = MltCloudInitRetrier()

    @Volatile
    private var _isDomestic: Boolean = false

    /**
     * True only from a success callback until the next retry, failure or release.
     */
    @Volatile
    private var _isSdkReady: Boolean = false

    // Chat 模型选择持有器，线程安全
    private val modelTypeHolder = MltCloudKitModelTypeHolder()

    /**
     * Maps the public enum onto the SDK's SupportLanguageType. The when is exhaustive, so adding
     * an MltSupportLanguageType constant will not compile until it is mapped here.
     */
    private val supportLanguages = MltSupportLanguageRequester(
        { type, callback ->
            CtHelper.get().getSupportLanguages(
                when (type) {
                    MltSupportLanguageType.RECORDING -> SupportLanguageType.RECORDING
                    MltSupportLanguageType.TTS -> SupportLanguageType.TTS
                },
                callback
            )
        }
    )

    /**
     * What the Single does before setReady or after invalidate is decided by
     * MltSupportLanguageRequester.
     */
    fun getSupportLanguages(type: MltSupportLanguageType): Single<List<MltSupportLanguage>> {
        return supportLanguages.get(type)
    }

    /**
     * 业务标识由 [InitParams.macAddress] 提供；customPrompt 不受支持，会被忽略。
     */
    override fun init(params: InitParams, handler: InitHandler) {
        // Only a non-empty prompt is logged, and only its length; the prompt is never passed to
        // the SDK.
        params.customPrompt?.takeIf { it.isNotEmpty() }?.let {
            Timber.tag(TAG).w(
                "init: customPrompt 不受 ChatCore 支持，已忽略（长度=%d）",
                it.length
            )
        }

        // Takes four callbacks in order: the attempt itself, final failure, success and retry.
        initRetrier.start(
            { onFailure, onSuccess ->
                supportLanguages.invalidate()
                // Runs on every attempt, so logging and audio recording are re-enabled before each
                // init call.
                CtHelper.get().setLogcatEnable(true)
                CtHelper.get().setAsrAudioRecordEnable(true)
                // The MAC is passed without colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                CtHelper.get().initMagicWithParams(
                    context.applicationContext,
                    normalizeMac(params.macAddress),
                    DEFAULT_CHANNEL,
                    FunctionType.AI,
                    onFailure,
                    onSuccess,
                )
            },
            { reason ->
                Timber.tag(TAG).w("init fail category=%s", sanitizeProviderError(reason))
                // Readiness is cleared before state 1 is emitted and the handler is told.
                _isSdkReady = false
                _authState.onNext(1)
                handler.onInitFail()
            },
            { isDomestic ->
                _isDomestic = isDomestic == 0
                // The SDK reports 0 for domestic and any other value for overseas. Readiness is
                // set before state 3 is emitted, so subscribers reacting to 3 already see
                // isSdkReady true.
                _isSdkReady = true
                supportLanguages.setReady()
                _authState.onNext(3)
                handler.onInitSuccess()
            },
            { attempt, delayMs, reason ->
                Timber.tag(TAG).w(
                    "init retry attempt=%d delayMs=%d category=%s",
                    attempt, delayMs, sanitizeProviderError(reason)
                )
                // A retry emits state 2 but does not call the handler. The caller hears only the
                // final success or failure.
                _isSdkReady = false
                _authState.onNext(2)
            },
        )
    }

    /**
     * Only the colon-stripped MAC is compared. "aa:bb" equals "aabb", but "AA" differs from "aa".
     */
    override fun isInitParamsEquivalent(a: InitParams, b: InitParams): Boolean =
        areInitParamsEquivalent(a, b)

    override fun release() {
        // Reset work is passed to the retrier, which decides when it runs. It emits state 0.
        initRetrier.invalidate {
            supportLanguages.invalidate()
            _isSdkReady = false
            _authState.onNext(0)
        }
    }

    /**
     * No-op; the bytes are discarded.
     */
    override fun sendInitData(bytes: ByteArray) {
        // Intentionally empty; initialization is driven by [init].
    }

    /**
     * Built on first access and kept for the life of this kit, including after release.
     */
    override val text: AiTextAbility by lazy { InternalAiTextAbility(context, this) }

    override val audio: AiAudioAbility by lazy { InternalAiAudioAbility(context, this) }

    override val chat: AiChatAbility by lazy {
        InternalAiChatAbility(context, this)
    }

    // dietPlan / health fall through to the AiKit interface defaults.

    /** 仅 MLT 特有：查询并设置 Chat 路由模型。线程安全。 */
    fun getChatModelType(): String = modelTypeHolder.chatModelType

    /**
     * The holder silently ignores blank values.
     */
    fun setChatModelType(value: String) { modelTypeHolder.chatModelType = value }

    private companion object {
        /**
         * Resolves to "Mlt#Kit".
         */
        const val TAG = "${TAG_PREFIX}Kit"
        const val DEFAULT_CHANNEL = "YOUR_MLT_CHANNEL"
    }
}
