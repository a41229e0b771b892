/*
 * Implements AiKit over one lazily built OkHttp client that every network ability shares; the
 * abilities are also built lazily, and each either reads the device mac through a lambda or has
 * its mac and app key set by init, release and setHealthIdentity. init sends a device-auth POST
 * and, separately, a runtime-config GET. The two results follow different paths. The auth outcome
 * goes through a generation check in finishAuth before it reaches authState and the handler. The
 * config body goes straight to applyRuntimeConfig, which writes PritezoChannelConfig. release
 * moves the generation forward, so any auth callback still in flight finds a stale generation and
 * is dropped.
 */
package com.pritezo.aikit.pritezo

import android.content.Context
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.AiChatAbility
import com.pritezo.aikit.AiDietPlanAbility
import com.pritezo.aikit.AiHealthAbility
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.pritezo.internal.InternalAiAudioAbility
import com.pritezo.aikit.pritezo.internal.InternalAiChatAbility
import com.pritezo.aikit.pritezo.internal.InternalAiDietPlanAbility
import com.pritezo.aikit.pritezo.internal.InternalAiHealthAbility
import com.pritezo.aikit.pritezo.internal.InternalAiTextAbility
import com.pritezo.aikit.pritezo.internal.PritezoLanguageRequester
import com.pritezo.aikit.pritezo.internal.mapProtocolErrorCode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * [AiKit] 实现：提供 [text]、[audio]、[chat]、[health]、[dietPlan] 等能力，在线请求经 OkHttp 发出。
 *
 * [init] 以 mac+channel 发起设备鉴权，并另行异步拉取运行时配置；鉴权状态经 [observeAuthState] 上抛。
 */
class PritezoKit(val context: Context) : AiKit {

    companion object {
        private const val TAG = "Pritezo#Kit"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()

        /** 进程内自增的对话 id。 */
        private val atomicDialogId = AtomicInteger(0)

        /**
         * The counter lives in the companion, so ids are shared across all PritezoKit instances in
         * the process. The first id is 1.
         */
        internal fun dialogId(): Int {
            // incrementAndGet is atomic, so concurrent callers never get the same id; after
            // Int.MAX_VALUE calls it wraps to Int.MIN_VALUE.
            return atomicDialogId.incrementAndGet()
        }
    }

    /** 懒建的 OkHttp 客户端，各能力共用。 */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * The mac lambda reads deviceMac each time it is called, so later init, release or
     * setHealthIdentity calls take effect without rebuilding the ability.
     */
    override val text: AiTextAbility by lazy {
        InternalAiTextAbility(
            baseClient = httpClient,
            macProvider = { deviceMac },
        )
    }

    /** 音频能力（含文件 ASR）；懒建。 */
    private val internalAudio: InternalAiAudioAbility by lazy {
        // Gets the same live mac lambda as text, so a null mac after release is visible to file
        // ASR.
        InternalAiAudioAbility(okHttpClient = httpClient, deviceMacProvider = { deviceMac })
    }

    /** 会话能力；懒建。 */
    private val internalChat: InternalAiChatAbility by lazy { InternalAiChatAbility(context) }

    /** 健康 AI 能力；懒建。 */
    private val internalHealth: InternalAiHealthAbility by lazy {
        // Health gets no mac lambda; its deviceMac and appKey fields are pushed in by init,
        // release and setHealthIdentity.
        InternalAiHealthAbility(baseClient = httpClient)
    }

    /**
     * 设备 mac：[init]/[setHealthIdentity] 写入、[release] 清空，供在线能力读取。
     *
     * 跨线程写读，@Volatile 保可见性。
     */
    @Volatile
    private var deviceMac: String? = null

    /**
     * 可观察的鉴权状态：0=未鉴权/已释放、1=鉴权失败、2=鉴权中、3=已鉴权。
     *
     * 写入均在 synchronized(authLock) 内；BehaviorSubject 向新订阅方重放最新值。
     */
    private val authState = BehaviorSubject.createDefault(0)

    /**
     * 鉴权请求代号：每次 init 与 release 递增，回调据此丢弃陈旧结果；只在 authLock 内读写。
     */
    private var authGeneration = 0

    /** 进行中的鉴权请求；由 authLock 守护，再次 init 或 release 时 cancel。 */
    private var authCall: Call? = null

    /** 守护 authCall、authGeneration 与 authState 的写入。 */
    private val authLock = Any()

    /**
     * Sets identities first, then starts the config fetch, then swaps the auth call under the
     * lock, then enqueues it. Calling init again while a request is in flight cancels the old call
     * and moves to a new generation, so only the latest init reaches its handler.
     */
    override fun init(params: AiKit.InitParams, handler: AiKit.InitHandler) {
        Timber.tag(TAG).i(
            "init channel:${params.channel} mac:${params.macAddress} authEndpoint:${PritezoChannelConfig.authEndpoint}"
        )
        // 每次 init 刷新各能力的设备身份
        internalChat.deviceMac = params.macAddress
        // Volatile write, read later by the lambdas given to text, audio and the language
        // requester.
        deviceMac = params.macAddress
        internalHealth.deviceMac = params.macAddress
        internalHealth.appKey = params.appKey
        internalDietPlan.deviceMac = params.macAddress
        internalDietPlan.appKey = params.appKey

        // 异步拉取运行时配置；失败时沿用本地配置，不影响鉴权。
        fetchRuntimeConfig(params.macAddress)

        val body = JSONObject()
            .put("mac", params.macAddress)
            .put("channel", params.channel)
        val request = Request.Builder()
            .url(PritezoChannelConfig.authEndpoint)
            .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
            .build()
        // The call is built outside the lock; only the cancel, swap, state change and generation
        // bump need to happen together.
        val call = httpClient.newCall(request)
        // 取消旧请求、保存新句柄、发射「鉴权中」并换代，在锁内原子完成
        val gen = synchronized(authLock) {
            // The cancelled call's onFailure returns early on isCanceled; if its response was
            // already being handled, finishAuth drops it by generation instead.
            authCall?.cancel()
            authCall = call
            authState.onNext(2) // 鉴权中
            // Example: the first init makes gen 1, and a release then makes it 2, so a late
            // callback carrying gen 1 is dropped.
            ++authGeneration // 取递增后的新值
        }
        // Both callbacks run on OkHttp dispatcher threads, so the handler is called on one of
        // those threads, not the caller's.
        call.enqueue(object : Callback {
            override fun onFailure(c: Call, e: IOException) {
                // 被 cancel 的请求已作废，静默丢弃
                if (c.isCanceled()) return
                Timber.tag(TAG).w(e, "auth request fail")
                // A network failure that was not a cancel counts as a rejection: the state becomes
                // 1 and onInitFail is called.
                finishAuth(gen, authorized = false, handler)
            }

            override fun onResponse(c: Call, response: Response) {
                // Any exception while reading or parsing the body becomes a retryable result with
                // errCode -1002 instead of escaping the callback.
                val result = runCatching {
                    response.use { r ->
                        if (r.isSuccessful) {
                            parseDeviceAuthorization(r.body?.string())
                        } else {
                            // Non-2xx responses are retryable only for 5xx codes, so 503 is
                            // retryable and 401 is not; errCode is -1002 either way.
                            DeviceAuthResult(authorized = false, retryable = r.code >= 500, errCode = -1002)
                        }
                    }
                }.getOrElse { e ->
                    Timber.tag(TAG).w(e, "auth response read fail code:${response.code}")
                    DeviceAuthResult(authorized = false, retryable = true, errCode = -1002)
                }
                if (result.authorized) {
                    Timber.tag(TAG).i("auth success")
                } else {
                    Timber.tag(TAG).w(
                        "auth rejected code:${response.code} retryable=${result.retryable} errCode=${result.errCode}",
                    )
                }
                // Only authorized goes on to finishAuth; retryable and errCode are used only in
                // the log line above.
                finishAuth(gen, result.authorized, handler)
            }
        })
    }

    /**
     * 鉴权结束：仅当 [gen] 仍是当前代时清句柄、写鉴权状态并回调 [handler]；否则结果已作废，丢弃。
     * 状态在锁内写入，回调在锁外执行。
     */
    private fun finishAuth(gen: Int, authorized: Boolean, handler: AiKit.InitHandler) {
        // The generation check and the state write happen together under the lock; the handler is
        // called after the lock is released, so handler code never runs while authLock is held.
        val fired = synchronized(authLock) {
            // A match means neither init nor release has run since this request was started.
            if (gen == authGeneration) {
                authCall = null
                // 成功落 3，失败落 1
                authState.onNext(if (authorized) 3 else 1)
                true
            } else {
                false // 已换代或已释放，不写状态、不回调
            }
        }
        if (!fired) {
            Timber.tag(TAG).i("auth result dropped: stale generation $gen")
            return
        }
        // Reached at most once per generation, since the first matching finishAuth clears nothing
        // that a second one could use but only one callback path runs per call.
        if (authorized) handler.onInitSuccess() else handler.onInitFail()
    }

    /**
     * 按 mac 拉取运行时配置并应用。
     * 请求失败、非 2xx 或解析失败只记日志，沿用本地配置。
     */
    private fun fetchRuntimeConfig(mac: String) {
        val request = Request.Builder()
            .url("${PritezoChannelConfig.runtimeConfigUrl(mac)}")
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            /** 拉取失败只记日志。 */
            override fun onFailure(call: Call, e: IOException) {
                Timber.tag(TAG).w("runtime-config fetch fail: ${e.message}（使用本地容灾配置）")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, so the response is always closed; a non-2xx status
                // and a missing body both become null.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                if (body == null) {
                    Timber.tag(TAG).w("runtime-config http fail（使用本地容灾配置）")
                    return
                }
                // Only JSONObject(body) can throw here, before any field is written; the opt reads
                // inside applyRuntimeConfig return defaults instead of throwing. This path is not
                // tied to authGeneration, so a response that arrives after release is still
                // applied.
                runCatching { applyRuntimeConfig(JSONObject(body)) }
                    .onFailure { Timber.tag(TAG).w(it, "runtime-config parse fail") }
            }
        })
    }

    override fun release() {
        Timber.tag(TAG).i("release")
        // 锁内作废当前代、取消进行中的鉴权请求并回到状态 0，迟到的回调因代号不符被丢弃
        synchronized(authLock) {
            // The generation is bumped before the cancel, so a callback that is already running
            // finds a stale generation in finishAuth.
            authGeneration++
            authCall?.cancel()
            authCall = null
            // BehaviorSubject replays 0 to new subscribers until the next init.
            authState.onNext(0)
        }
        // 清除健康与饮食计划能力的设备身份
        internalHealth.deviceMac = null
        internalHealth.appKey = null
        internalDietPlan.deviceMac = null
        internalDietPlan.appKey = null
        // From here on, the mac lambdas of text, audio and the language requester return null.
        deviceMac = null
    }

    /** 可观察的鉴权状态（取值见 [authState]）。 */
    override fun observeAuthState(): Observable<Int> = authState

    /** 音频能力。 */
    override val audio: AiAudioAbility
        get() = internalAudio

    /** 拉取 AI 语种清单。 */
    fun fetchAiLanguages(): Single<PritezoAiLanguageCatalog>{
        // Builds a new requester on every call, and it reads deviceMac through the lambda when the
        // request is made.
        return PritezoLanguageRequester(
            httpClient = httpClient,
            macProvider = { deviceMac },
        ).fetch()
    }
     
    /**
     * Gives Java callers an overload without diarization, which uses false.
     */
    @JvmOverloads
    fun fileAsr(
        filePath: String,
        locale: String,
        diarization: Boolean = false,
    ): Observable<AiAsrResult> = internalAudio.fileAsr(filePath, locale, diarization)

    /** 本实现无需初始化数据。 */
    override fun sendInitData(bytes: ByteArray) {}

    /** 会话能力。 */
    override val chat: AiChatAbility
        get() = internalChat

    /** 健康 AI 能力。 */
    override val health: AiHealthAbility
        get() = internalHealth

    /** 饮食计划能力。 */
    override val dietPlan: AiDietPlanAbility
        get() = internalDietPlan

    /** 饮食计划能力的内部实现；随 [init]/[release] 设置或清除身份。 */
    private val internalDietPlan: InternalAiDietPlanAbility by lazy {
        // Lazy, so the first touch from init, release, setHealthIdentity or the dietPlan getter
        // creates it.
        InternalAiDietPlanAbility(baseClient = httpClient)
    }

    /** 提交当前轮。 */
    fun commitTurn() = internalChat.commitTurn()

    /** 结束会话。 */
    fun finishSession() = internalChat.finishSession()

    /** 取消当前轮。 */
    fun cancelCurrentTurn(): Boolean  = internalChat.cancelCurrentTurn()

    /** 旧接口：等价 [finishSession]。 */
    @Deprecated("语义已拆分：切轮用 commitTurn()，结束会话用 finishSession()", ReplaceWith("finishSession()"))
    fun finishInput() = finishSession()

    /** 注入健康与饮食计划能力的设备身份，独立于 [init]。 */
    fun setHealthIdentity(macAddress: String, appKey: String?) {
        // Writes the same identity fields as init, plus deviceMac, without sending an auth request
        // or changing authState.
        internalHealth.deviceMac = macAddress
        internalHealth.appKey = appKey
        internalDietPlan.deviceMac = macAddress
        internalDietPlan.appKey = appKey
        deviceMac = macAddress

    }

}

/**
 * Tags are built by appending to this prefix, e.g. "Pritezo#Kit".
 */
internal const val TAG_PREFIX = "Pritezo#"

// ═══════════════════════════════════════════════════════════════
// Runtime Config 解析
// ═══════════════════════════════════════════════════════════════

/**
 * 解析 runtime-config 响应 JSON 并写入 [PritezoChannelConfig]。
 *
 * 字段路由：
 *   - version             → PritezoChannelConfig.runtimeVersion
 *   - channel_strategy    → runtimeChannelDefault / runtimePritezoWeight / runtimeChannelFallback
 *   - agent               → runtimeAgentId / Name / SystemPrompt / VoiceId
 *   - feature_flags       → runtime* feature flag 字段（仅写入 JSON 中存在的键）
 *   - transcribe          → runtimeTranscribe（PritezoTranscribeConfig 快照）
 *
 * 缺失字段使用 null/false/0 默认值；空字符串一律归一化为 null。
 */
internal fun applyRuntimeConfig(json: JSONObject) {
    // optString gives an empty string for a missing key, and takeIf turns that into null.
    PritezoChannelConfig.runtimeVersion =
        json.optString("version").takeIf { it.isNotEmpty() }

    // When channel_strategy is absent the previous strategy values are kept; when it is present,
    // missing keys inside it overwrite them, for example weight becomes 0 and fallback becomes
    // null.
    val strategy = json.optJSONObject("channel_strategy")
    if (strategy != null) {
        PritezoChannelConfig.runtimeChannelDefault =
            strategy.optString("default").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimePritezoWeight =
            strategy.optInt("pritezo_weight", 0)
        // Example: ["a","","b"] becomes ["a","b"]; a missing or non-array fallback gives null, not
        // an empty list.
        PritezoChannelConfig.runtimeChannelFallback = strategy.optJSONArray("fallback")
            ?.let { array -> List(array.length()) { idx -> array.optString(idx) }.filter { it.isNotEmpty() } }
    }

    // When present, every agent field is overwritten, and a missing key sets null.
    val agent = json.optJSONObject("agent")
    if (agent != null) {
        PritezoChannelConfig.runtimeAgentId =
            agent.optString("agent_id").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentName =
            agent.optString("name").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentSystemPrompt =
            agent.optString("system_prompt").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentVoiceId =
            agent.optString("voice_id").takeIf { it.isNotEmpty() }
    }

    val flags = json.optJSONObject("feature_flags")
    if (flags != null) {
        // The has checks mean an absent flag keeps its previous value, unlike the agent block; a
        // present flag with a non-boolean value reads as false.
        if (flags.has("vad_enabled")) {
            PritezoChannelConfig.runtimeVadEnabled = flags.optBoolean("vad_enabled")
        }
        if (flags.has("multi_mode")) {
            PritezoChannelConfig.runtimeMultiMode = flags.optBoolean("multi_mode")
        }
        if (flags.has("duplex_mode")) {
            // A present but empty duplex_mode clears the value to null.
            PritezoChannelConfig.runtimeDuplexMode =
                flags.optString("duplex_mode").takeIf { it.isNotEmpty() }
        }
        if (flags.has("barge_in_enabled")) {
            PritezoChannelConfig.runtimeBargeInEnabled = flags.optBoolean("barge_in_enabled")
        }
        if (flags.has("translate_enabled")) {
            PritezoChannelConfig.runtimeTranslateEnabled = flags.optBoolean("translate_enabled")
        }
    }

    // 转写能力
    val transcribe = json.optJSONObject("transcribe")
    // The whole transcribe snapshot is replaced; missing keys default to false, 0 or an empty
    // list.
    if (transcribe != null) {
        PritezoChannelConfig.runtimeTranscribe = PritezoTranscribeConfig(
            live = transcribe.optBoolean("live", false),
            file = transcribe.optBoolean("file", false),
            diarization = transcribe.optBoolean("diarization", false),
            locales = (transcribe.optJSONArray("locales")
                ?.let { array ->
                    List(array.length()) { idx -> array.optString(idx) }
                        .filter { it.isNotEmpty() }
                })
                ?: emptyList(),
            protocolVersion = transcribe.optInt("protocol_version", 0),
            maxAudioMs = transcribe.optLong("max_audio_ms", 0L),
            maxPcmBytes = transcribe.optLong("max_pcm_bytes", 0L),
        )
    }

    // Only the first 32 characters of the system prompt are logged.
    Timber.tag("${TAG_PREFIX}Kit").i(
        "runtime-config applied version=${PritezoChannelConfig.runtimeVersion} " +
            "channelDefault=${PritezoChannelConfig.runtimeChannelDefault} " +
            "pritezoWeight=${PritezoChannelConfig.runtimePritezoWeight} " +
            "vad=${PritezoChannelConfig.runtimeVadEnabled} " +
            "multi=${PritezoChannelConfig.runtimeMultiMode} " +
            "duplex=${PritezoChannelConfig.runtimeDuplexMode} " +
            "bargeIn=${PritezoChannelConfig.runtimeBargeInEnabled} " +
            "translate=${PritezoChannelConfig.runtimeTranslateEnabled} " +
            "transcribe=${PritezoChannelConfig.runtimeTranscribe} " +
            "agentId=${PritezoChannelConfig.runtimeAgentId} " +
            "agentName=${PritezoChannelConfig.runtimeAgentName} " +
            "systemPrompt=${PritezoChannelConfig.runtimeAgentSystemPrompt?.take(32)}",
    )
}

/**
 * 解析设备鉴权响应体：{"authorized": bool, "reason": "..."}。
 *
 * 语义：
 *   - authorized=true → authorized=true, retryable=false
 *   - authorized=false + reason="service_unavailable" → authorized=false, retryable=true
 *   - authorized=false + 其他 reason → authorized=false, retryable=false
 *   - 字段缺失 / JSON 异常 / 空体 → authorized=false, retryable=true, errCode=-1002
 */
internal fun parseDeviceAuthorization(body: String?): DeviceAuthResult {
    // A null, empty or whitespace-only body counts as service unavailable.
    if (body.isNullOrBlank()) return DeviceAuthResult(
        authorized = false,
        retryable = true,
        errCode = -1002
    )
    // runCatching turns a body that is not a JSON object, such as "[]" or plain text, into the
    // retryable -1002 result.
    return runCatching {
        val o = JSONObject(body)
        // A well-formed object that lacks the authorized key is treated like a missing body.
        if (!o.has("authorized")) {
            DeviceAuthResult(
                authorized = false,
                retryable = true,
                errCode = -1002
            )
        } else if (o.optBoolean("authorized", false)) {
            DeviceAuthResult(
                authorized = true,
                retryable = false,
                errCode = 0
            )
        } else {
            val reason = o.optString("reason")
            // Only reason "service_unavailable" is retryable; any other or missing reason is
            // final, with the code that mapProtocolErrorCode returns for the device-not-authorized
            // key.
            DeviceAuthResult(
                authorized = false,
                retryable = reason == "service_unavailable",
                errCode = mapProtocolErrorCode("auth.device_not_authorized")
            )
        }
    }.getOrElse {
        // JSON 解析失败 → 视为服务不可用
        DeviceAuthResult(
            authorized = false,
            retryable = true,
            errCode = -1002
        )
    }
}
