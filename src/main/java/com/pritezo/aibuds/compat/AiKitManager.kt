/*
 * Chooses, creates and initializes the AI kit used for the connected earbuds, and tracks its auth
 * and vendor state. Connection changes and vendor updates feed observeAiKit, which resolves a kit
 * type and reuses or replaces the cached kit. The main-thread subscription in the constructor then
 * sets aiKit and runs applyAiKitInit, or resets all state on disconnect. applyAiKitInit skips
 * equivalent requests, may update only the StarBurst prompt, or runs a full init whose handler
 * sends kit data to the device. Device data returns through the rawSDK subscription to
 * aiKit.sendInitData. Callbacks are queued with a ticket, so each caller's onApplied runs once the
 * init it depends on has finished; other flows register probe and stopper hooks that this class
 * calls.
 */
package com.pritezo.aibuds.compat

import android.content.Context
import android.os.SystemClock
import com.pritezo.aibuds.DeviceManager
import com.pritezo.aibuds.Utils
import com.pritezo.aibuds.ai.AskFlowManager
import com.pritezo.aibuds.ai.BajiAiLog
import com.pritezo.aibuds.ai.DialFlowManager
import com.pritezo.aibuds.ai.StaleRecordSession
import com.pritezo.aibuds.ai.TranslateFlowManager
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.starburst.StarBurstKit
import com.pritezo.aikit.starburst.canApplyStarBurstPromptOnlyUpdate
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import com.pritezo.aikit.pritezo.PritezoKit
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.base.getSystemLocale
import com.pritezo.wearkit.base.isZhCN
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * AIKit 相关管理器，统一管理 AIKit 初始化、连接状态、鉴权状态等。
 */
class AiKitManager(
    val context: Context,
    val wearKit: WKWearKit,
    val abMateSDK: AbMateSDK,
) {

    /**
     * Provider states 0 to 2 are published through providerStateSubject, while AUTH_STATE_AUTHED
     * is compared against latestAuthState; the two sets of values are separate.
     */
    companion object {
        private const val TAG = "AiKitManager"

        /**
         * Preference keys that init writes and the constructor reads back, so the last channel and
         * prompt survive a restart.
         */
        private const val KEY_AI_KIT_CHANNEL = "ai_kit_channel"
        private const val KEY_AI_KIT_CUSTOM_PROMPT = "ai_kit_custom_prompt"

        /** FC互联设备供应商协商中 */
        const val PROVIDER_STATE_WAITING = 0

        /** FC互联设备供应商协商成功 */
        const val PROVIDER_STATE_READY = 1

        /** FC互联设备供应商不可用 */
        const val PROVIDER_STATE_UNAVAILABLE = 2

        /** 鉴权成功 */
        const val AUTH_STATE_AUTHED = 3
    }

    /**
     * Kit instance built by the observeAiKit pipeline and reused while its class matches the
     * resolved type; it can be set while aiKit is still null, because aiKit is assigned only when
     * connected and speech AI is supported.
     */
    private var _cacheAiKit: AiKit? = null
        set(value) {
            field = value
        }

    /**
     * The kit actually in use: it is assigned and cleared on the main thread by the constructor
     * subscription, and while it is null, init, chat, location and device-data forwarding all skip
     * their kit calls.
     */
    var aiKit: AiKit? = null

    // 延迟创建各场景管理器
    val translateFlowManager: TranslateFlowManager by lazy {
        TranslateFlowManager(context, wearKit, this)
    }
    val askFlowManager: AskFlowManager by lazy {
        AskFlowManager(context, wearKit, this)
    }
    val dialFlowManager: DialFlowManager by lazy {
        DialFlowManager(context, wearKit, this)
    }

    /**
     * Emitted by updateAiProvider to rerun kit selection; the filter in observeAiKit drops
     * emissions while disconnected.
     */
    private val fcProviderRefreshSubject = PublishSubject.create<Unit>()

    /**
     * Hooks registered by recording and chat flows; they are volatile because they are written and
     * read on different threads, and a null hook is treated as false or as no action.
     */
    @Volatile
    private var recordStartPendingProbe: (() -> Boolean)? = null

    @Volatile
    private var recordForceStopper: (() -> Unit)? = null

    @Volatile
    private var recordRunningProbe: (() -> Boolean)? = null

    /** App 录音会话是否持有音频源。 */
    @Volatile
    private var hasRecordAudioSourceProbe: (() -> Boolean)? = null

    @Volatile
    private var fileAsrRunningProbe: (() -> Boolean)? = null

    @Volatile
    private var chatForceStopper: (() -> Unit)? = null

    @Volatile
    private var aiFlowBusyProbe: (() -> Boolean)? = null

    /** 登记「开始录音」在 async 状态更新前的窗口期，供离页时 [abortRecordIfStartPending] 使用。 */
    fun setRecordStartPendingProbe(probe: (() -> Boolean)?) {
        recordStartPendingProbe = probe
    }

    fun setRecordForceStopper(stopper: (() -> Unit)?) {
        recordForceStopper = stopper
    }

    /** 录音已发起但设备音频流尚未开始时，强制停止录音。 */
    fun abortRecordIfStartPending() {
        // A missing probe counts as not pending, so nothing is stopped.
        if (recordStartPendingProbe?.invoke() == true) {
            Timber.tag(TAG).i("abort AI record: scene exit before device stream started")
            recordForceStopper?.invoke()
        }
    }

    /**
     * Passing null for either argument unregisters that probe.
     */
    fun setRecordSessionProbes(running: (() -> Boolean)?, hasAudioSource: (() -> Boolean)?) {
        recordRunningProbe = running
        hasRecordAudioSourceProbe = hasAudioSource
    }

    fun setFileAsrRunningProbe(probe: (() -> Boolean)?) {
        fileAsrRunningProbe = probe
    }

    fun isFileAsrRunning(): Boolean = fileAsrRunningProbe?.invoke() == true

    /**
     * 清理卡死的 App 录音会话；是否结算由 [StaleRecordSession.shouldResolve] 判定。
     */
    fun resolveStaleRecordSession(entry: String) {
        // Probes that are missing count as false; the decision itself is left to
        // StaleRecordSession.shouldResolve, and only the record stopper is called.
        val recordRunning = recordRunningProbe?.invoke() == true
        val hasRecordAudioSource = hasRecordAudioSourceProbe?.invoke() == true
        val fileAsrRunning = isFileAsrRunning()
        if (StaleRecordSession.shouldResolve(recordRunning, hasRecordAudioSource, fileAsrRunning)) {
            Timber.tag(TAG).i("%s: resolve stale record session", entry)
            BajiAiLog.i("record_asr", "action=resolve_stale entry=$entry")
            recordForceStopper?.invoke()
        }
    }

    fun setChatForceStopper(stopper: (() -> Unit)?) {
        chatForceStopper = stopper
    }

    /**
     * 设备侧场景开始前：停止 App 侧录音与对话。
     */
    fun preemptAppAudioForDeviceScene(entry: String) {
        // Both stoppers run unconditionally, record first, then chat; any that are not registered
        // are skipped.
        Timber.tag(TAG).i("%s: preempt app chat/record for device scene", entry)
        BajiAiLog.i("device_session", "action=preempt_app_audio entry=$entry")
        recordForceStopper?.invoke()
        chatForceStopper?.invoke()
    }

    /** App 端当前是否有 AI 流程占用麦克风/通道。 */
    fun setAiFlowBusyProbe(probe: (() -> Boolean)?) {
        aiFlowBusyProbe = probe
    }

    /**
     * Returns false when no flow has registered a busy probe.
     */
    fun isOtherAiFlowBusy(): Boolean = aiFlowBusyProbe?.invoke() == true

    /** 最近一次观察到的鉴权状态 */
    val authState: Int
        get() = latestAuthState

    /** 最近一次 AIKit 鉴权状态，由 [observeAuthState] 更新，重新 init 时置 0 */
    @Volatile
    private var latestAuthState: Int = 0 // 初始未鉴权

    /** FC 互联设备支持的 AI 供应商，由 [updateAiProvider] 写入；null=未上报 */
    @Volatile
    private var serverAiProvider: String? = null

    /** 设备声明的 AI 拨号能力，由 [updateAiDialSupported] 写入；null=未上报 */
    @Volatile
    private var aiDialSupported: Boolean? = null

    // Device AIKit platform params - save to SharedPreferences
    private val paramsPrefs = context.getSharedPreferences("ai_kit_params", Context.MODE_PRIVATE)

    /**
     * In-memory copies of the last init arguments, loaded from preferences at construction and
     * replaced by init; every applyAiKitInit builds its params from them.
     */
    private var aiKitChannel: String? = null
    private var aiKitCustomPrompt: String? = null

    /**
     * Requested values record what the latest applyAiKitInit computed, whatever the outcome.
     * Applied values record what was last sent to or updated on the kit. Each params value is
     * paired with its kit and compared by identity, so a new kit instance invalidates them;
     * disconnect clears all four.
     */
    @Volatile private var lastRequestedParams: AiKit.InitParams? = null
    @Volatile private var lastRequestedKit: AiKit? = null
    @Volatile private var lastAppliedParams: AiKit.InitParams? = null
    @Volatile private var lastAppliedKit: AiKit? = null

    /**
     * pendingOnApplied holds the one callback waiting on the current full init. inFlightInitTicket
     * is a unique token that is non-null while a full init runs. inFlightWaiters holds callbacks
     * from skipped or prompt-only requests that must wait for that init to finish.
     */
    private val pendingOnApplied = AtomicReference<OnceCallback?>(null)
    private val inFlightInitTicket = AtomicReference<Any?>(null)
    private val inFlightWaiters = ConcurrentLinkedQueue<OnceCallback>()

    /**
     * Emits a kit whenever the connector reaches CONNECTED, including the current state at
     * subscription, or a vendor refresh arrives while connected. replay(1).autoConnect() shares
     * one run of the map with every subscriber; this matters because the map creates and releases
     * kits, and separate runs would build separate kits. distinctUntilChanged drops repeats of the
     * same instance.
     */
    private val observeAiKit: Observable<AiKit> =
        Observable.merge(
            wearKit.connector.observeConnectorState()
                .startWithItem(wearKit.connector.connectorState)
                .distinctUntilChanged()
                .filter { it == ConnectorState.CONNECTED }
                .map { },
            // FC 互联：供应商状态变化时也重新选择 AIKit
            fcProviderRefreshSubject
                .filter { wearKit.connector.connectorState == ConnectorState.CONNECTED },
        )
            .map {
                // Resolves the type on each trigger, so a changed vendor, rollout weight or device
                // capability can swap the kit on the next connect or refresh.
                val aiKitType = getAiKitType()
                val cacheAiKit = _cacheAiKit
                if (aiKitType == AiKitType.STAR_BURST && cacheAiKit is StarBurstKit
                    || aiKitType == AiKitType.EYE_EAR && cacheAiKit is EyeEarKit
                    || aiKitType == AiKitType.PRITEZO && cacheAiKit is PritezoKit
                    || aiKitType == AiKitType.MLT_CLOUD && cacheAiKit is MltCloudKit
                ) {
                    //do nothing
                } else {
                    // The old kit is released only when it is the active aiKit. For example, after
                    // updateAiProvider causes a switch from StarBurst to Pritezo, the cached
                    // StarBurstKit is released and a PritezoKit is built.
                    if (cacheAiKit != null && cacheAiKit == aiKit) cacheAiKit.release()
                    _cacheAiKit = when (aiKitType) {
                        AiKitType.STAR_BURST -> StarBurstKit(context)
                        AiKitType.EYE_EAR -> EyeEarKit(context)
                        AiKitType.PRITEZO -> PritezoKit(context)
                        AiKitType.MLT_CLOUD -> MltCloudKit(context)
                    }
                }
                // The !! cannot fail, because both branches leave _cacheAiKit non-null.
                _cacheAiKit!!
            }
            .distinctUntilChanged()
            .replay(1)
            .autoConnect()

    /**
     * Starts at WAITING, moves to READY in updateAiProvider, and returns to WAITING on disconnect.
     */
    private val providerStateSubject = BehaviorSubject.createDefault(PROVIDER_STATE_WAITING)

    /**
     * switchMap follows only the current kit, and the leading 0 marks a new kit as unauthed until
     * its own stream reports. autoConnect(0) subscribes at construction, so latestAuthState stays
     * current even when nobody observes it.
     */
    private val observeAuthState: Observable<Int> =
        observeAiKit.switchMap { it.observeAuthState().startWithItem(0) }
            .doOnNext {
                latestAuthState = it
                Timber.tag(TAG).i("observeAuthState:$it")
            }
            .replay(1)
            .autoConnect(0)

    /**
     * Last location passed to updateAiChatLocation; only that method writes it.
     */
    @Volatile
    var aiChatLocation: AiChatLocation? = null
        private set

    // 设备 AI 初始化数据的接收订阅，随 rawSDK 变化重建
    private var receiveAiInitDataDisposable: Disposable? = null

    init {
        // 将设备上报的初始化数据转交给当前 AiKit
        wearKit.observeRawSDK().subscribe {
            Timber.tag(TAG).i("observeRawSDK:$it")
            receiveAiInitDataDisposable?.dispose()
            receiveAiInitDataDisposable = if (isDeviceAbMateSDK()) {
                abMateSDK.receiveStarBurstData()
            } else {
                DeviceManager.receiveAiInitData()
            }.subscribe { data -> aiKit?.sendInitData(data) }
        }

        // Emits when either the kit or the connected flag changes, and delivers on the main
        // thread, so aiKit and the init state are changed from the main thread here.
        Observable.combineLatest(
            observeAiKit,
            wearKit.connector.observeConnectorState()
                .startWithItem(wearKit.connector.connectorState)
                .map { it == ConnectorState.CONNECTED }
                .distinctUntilChanged(),
            BiFunction<AiKit, Boolean, Pair<AiKit, Boolean>> { aiKit, ready -> Pair(aiKit, ready) }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (instance, onConnect) ->
                Timber.tag(TAG).i(
                    "observeAiKit=${instance.javaClass.simpleName} " +
                        "connected=$onConnect hasAiKitChannel=${!aiKitChannel.isNullOrBlank()} " +
                        "customPromptLength=${aiKitCustomPrompt?.length ?: 0}"
                )
                if (onConnect) {
                    // A kit is adopted on AbMate devices, or on other SDKs only when speech AI is
                    // supported; otherwise aiKit keeps its previous value.
                    if (isDeviceAbMateSDK() || wearKit.speechAiAbility.isSupport()) {
                        aiKit = instance
                        applyAiKitInit(instance)
                    } else {
                        Timber.tag(TAG).i("applyAiKitInit skipped: speech ai unsupported")
                    }
                } else {
                    // Clears every dedup record so that the next connection runs a full init.
                    // Nulling the ticket stops a late completion of the old init from draining
                    // waiters. Queued waiters and the pending callback fire now, so their callers
                    // are not left waiting. The kit is released only if one had been active.
                    val hadKit = aiKit != null
                    aiKit = null
                    lastAppliedKit = null
                    lastAppliedParams = null
                    lastRequestedKit = null
                    lastRequestedParams = null
                    latestAuthState = 0
                    Utils.clearVcSpeakerListCache()
                    inFlightInitTicket.set(null)
                    drainInFlightWaiters()
                    pendingOnApplied.getAndSet(null)?.fireOnce()
                    serverAiProvider = null
                    providerStateSubject.onNext(PROVIDER_STATE_WAITING)
                    if (hadKit) {
                        instance.release()
                    }
                }
            }

        // Null when init was never called; applyAiKitInit then logs a warning about the fallback
        // channel.
        aiKitChannel = paramsPrefs.getString(KEY_AI_KIT_CHANNEL, null)
        aiKitCustomPrompt = paramsPrefs.getString(KEY_AI_KIT_CUSTOM_PROMPT, null)
    }

    /**
     * hide stops callers from pushing values, and repeated states are dropped.
     */
    fun observeProviderState(): Observable<Int> =
        providerStateSubject.hide().distinctUntilChanged()

    /**
     * The subject is created with a default, so the fallback 0 (WAITING) only covers a missing
     * value.
     */
    val providerState: Int
        get() = providerStateSubject.value ?: 0

    /**
     * Ignored on AbMate devices and while disconnected. A null provider is still stored and still
     * marks READY; it is logged as "<fail>", and routing then relies on the device's suggestions.
     * The refresh triggers kit re-selection, and the MAC address is only logged.
     */
    fun updateAiProvider(provider: String?, macAddress: String) {
        if (isDeviceAbMateSDK()) {
            return
        }
        if (wearKit.connector.connectorState != ConnectorState.CONNECTED) {
            Timber.tag(TAG).i("updateAiProvider ignored: not connected")
            return
        }
        Timber.tag(TAG).i("updateAiProvider: %s mac=%s", provider ?: "<fail>", macAddress)
        serverAiProvider = provider
        providerStateSubject.onNext(PROVIDER_STATE_READY)
        fcProviderRefreshSubject.onNext(Unit)
    }

    /** 设备是否接受设备侧拨号会话。 */
    val acceptsDeviceDialSession: Boolean
        get() = AiKitRoutingPolicy.acceptsDeviceDialSession(aiDialSupported)

    /** 更新设备 AI 拨号能力（null = 未上报）。 */
    fun updateAiDialSupported(supported: Boolean?) {
        // null means the device has not reported; acceptsDeviceDialSession passes it on unchanged.
        aiDialSupported = supported
        Timber.tag(TAG).i("updateAiDialSupported: %s", supported?.toString() ?: "<absent>")
    }

    /**
     * Initialize ai kit platform params
     * @param onApplied Called once when applying completes (success/fail), when superseded by a newer request,
     *                  or when skipped (equivalent params), after any in-flight init has finished.
     * @param startupId 启动链路 ID，仅用于诊断日志
     */
    fun init(channel: String?, customPrompt: String?, onApplied: (() -> Unit)? = null, startupId: String? = null) {
        // Values are stored and persisted before the kit check, so a call made without a kit still
        // takes effect on the next connection's applyAiKitInit.
        aiKitChannel = channel
        aiKitCustomPrompt = customPrompt
        //save
        paramsPrefs.edit()
            .putString(KEY_AI_KIT_CHANNEL, channel)
            .putString(KEY_AI_KIT_CUSTOM_PROMPT, customPrompt)
            .apply()

        val currentAiKit = aiKit
        if (currentAiKit == null) {
            Timber.tag("AIChatStartup").i(
                "startupId=${startupId ?: "untracked"} stage=ai_project_apply_native " +
                    "result=skipped reason=ai_kit_unavailable"
            )
            // With no kit, the callback runs at once; the saved params are applied later by the
            // connect path.
            onApplied?.invoke()
            return
        }
        applyAiKitInit(currentAiKit, onApplied, startupId)
    }

    /**
     * 更新 AI 对话位置，并同步给当前 AIKit
     */
    fun updateAiChatLocation(location: AiChatLocation?) {
        // The location is kept even with no kit, but it is pushed only to the current kit's chat.
        aiChatLocation = location
        aiKit?.chat?.updateLocation(location)
        Timber.tag(TAG).i("updateAiChatLocation hasLocation=%s", location != null)
    }

    fun updateLocationSendPing() {
        aiKit?.chat?.updateLocationSendPing()
    }

    /**
     * App 侧 AI 对话发文本；无 AIKit 或发送失败时返回 false。
     */
    fun sendAiChatText(text: String): Boolean {
        // Text is trimmed before sending; returns false when there is no kit or no chat.
        val sent = aiKit?.chat?.sendText(text.trim()) ?: false
        return sent
    }

    private fun drainInFlightWaiters() {
        // Each waiter is removed before it fires, so one added during the drain is fired too.
        while (true) {
            val waiter = inFlightWaiters.poll() ?: break
            waiter.fireOnce()
        }
    }

    private fun applyAiKitInit(
        aiKit: AiKit,
        onApplied: (() -> Unit)? = null,
        startupId: String? = null,
    ) {
        // Used only in startup log lines.
        val traceId = startupId ?: "untracked"
        if (aiKitChannel == null) {
            Timber.tag(TAG).w("applyAiKitInit with fallback channel YOUR_PROJECT_ID; Dart 侧事实源见 device_utils.dart getProjectId()")
        }
        // Params depend on the device address as well, so reconnecting a different device changes
        // them even with the same channel and prompt.
        val params = buildAiInitParams(aiKitChannel, aiKitCustomPrompt, wearKit.connector.device?.address)

        // 同 kit 且参数等价 → 跳过（去重）
        var prevParams = lastAppliedParams
        // Earlier params count as a baseline only for the same kit instance, compared by identity.
        if (aiKit !== lastAppliedKit) prevParams = null
        var requestedPrevParams = lastRequestedParams
        if (aiKit !== lastRequestedKit) requestedPrevParams = null
        val isStarBurst = aiKit is StarBurstKit
        val starBurstBtReady = (aiKit as? StarBurstKit)?.isBtInitReady() == true
        // With nothing applied, an earlier request is kept as the baseline only for a StarBurstKit
        // whose BT init is ready; otherwise the baseline is dropped and a full init follows. When
        // params were applied, they become the baseline.
        if (prevParams == null) {
            if (!starBurstBtReady) requestedPrevParams = null
        } else {
            requestedPrevParams = prevParams
        }
        // The request is recorded before the decision, so the next call compares against it
        // whatever happens here.
        lastRequestedKit = aiKit
        lastRequestedParams = params
        // Example: a second init with the same channel and prompt during a running full init finds
        // lastAppliedParams, set when that init started, equivalent; its callback is queued and
        // fires when the running init completes.
        if (requestedPrevParams != null && aiKit.isInitParamsEquivalent(requestedPrevParams, params)) {
            Timber.tag(TAG).i("applyAiKitInit skipped: params equivalent for ${aiKit.javaClass.simpleName}")
            lastAppliedKit = aiKit
            lastAppliedParams = params
            if (onApplied != null) {
                // 参数等价但仍有 init 在飞时，排队等在飞结束再回调
                if (inFlightInitTicket.get() != null) {
                    Timber.tag("AIChatStartup").i(
                        "startupId=$traceId stage=ai_project_apply_native " +
                            "result=waiting action=wait_inflight"
                    )
                    inFlightWaiters.add(OnceCallback(onApplied))
                } else {
                    Timber.tag("AIChatStartup").i(
                        "startupId=$traceId stage=ai_project_apply_native " +
                            "result=success action=skip_equivalent"
                    )
                    onApplied.invoke()
                }
            } else {
                Timber.tag("AIChatStartup").i(
                    "startupId=$traceId stage=ai_project_apply_native " +
                        "result=success action=skip_equivalent"
                )
            }
            return
        }

        // Read before this call replaces the ticket, so it reflects an older init.
        val inFlight = inFlightInitTicket.get() != null
        val authedBeforeInit = latestAuthState
        // Only for StarBurstKit. Because && binds tighter than ||, the readiness flag is (BT ready
        // and authed) or an init already in flight.
        val promptOnlyUpdate = isStarBurst && canApplyStarBurstPromptOnlyUpdate(
            requestedPrevParams,
            params,
            starBurstBtReady && authedBeforeInit == AUTH_STATE_AUTHED || inFlight,
        )
        if (promptOnlyUpdate) {
            // If the prompt update throws, the code falls through to a full init; on success, the
            // applied records are updated and the callback runs at once or waits for the in-flight
            // init.
            runCatching {
                (aiKit as StarBurstKit).updateCustomPrompt(params.customPrompt)
            }.onFailure { error ->
                Timber.tag(TAG).w(error, "update StarBurst customPrompt failed; fallback to full init")
            }.onSuccess {
                lastAppliedKit = aiKit
                lastAppliedParams = params
                Timber.tag("AIChatStartup").i(
                    "startupId=$traceId stage=ai_project_apply_native " +
                        "result=success action=update_prompt_only"
                )
                if (onApplied != null) {
                    if (inFlightInitTicket.get() != null) {
                        Timber.tag("AIChatStartup").i(
                            "startupId=$traceId stage=ai_project_apply_native " +
                                "result=waiting action=update_prompt_only_wait_inflight"
                        )
                        inFlightWaiters.add(OnceCallback(onApplied))
                    } else {
                        onApplied.invoke()
                    }
                }
                return
            }
        }

        val previousRequested = requestedPrevParams != null
        val btReadyBeforeInit = starBurstBtReady
        val authedBeforeInitForLog = authedBeforeInit
        // Only full inits use the pending slot; skipped and prompt-only requests use the waiter
        // queue instead.
        val pending = onApplied?.let { OnceCallback(it) }
        // 只保留最新一个待回调，被替换的旧回调立即触发
        pendingOnApplied.getAndSet(pending)?.fireOnce()
        // 唤醒旧 waiters，不绑到新一轮 init
        drainInFlightWaiters()
        val ticket = Any()
        inFlightInitTicket.set(ticket)
        // Applied params are set before the result arrives, so a same-params request during this
        // init is skipped and queued; onInitFail clears them again.
        lastAppliedKit = aiKit
        lastAppliedParams = params
        // Reset to unauthed until the kit's auth stream reports for this init.
        latestAuthState = 0
        Utils.clearVcSpeakerListCache()

        val initStartedAtMs = SystemClock.elapsedRealtime()
        Timber.tag("AIChatStartup").i(
            "startupId=$traceId stage=ai_project_apply_native result=started " +
                "action=reinit hasPrevious=$previousRequested btReady=$btReadyBeforeInit " +
                "authState=$authedBeforeInitForLog hadInFlight=$inFlight " +
                "channelChanged=${requestedPrevParams?.channel != params.channel} " +
                "macChanged=${requestedPrevParams?.macAddress != params.macAddress}"
        )
        (aiKit as? StarBurstKit)?.setInitStartupTrace(startupId)
        aiKit.init(params, object : AiKit.InitHandler {
            // Sends the kit's outgoing data to the device over the path for the current SDK;
            // AbMate send errors are swallowed by onErrorComplete.
            override fun receiveInitData(data: ByteArray) {
                if (isDeviceAbMateSDK()) {
                    abMateSDK.sendStarBurstData(data).onErrorComplete().subscribe()
                } else {
                    DeviceManager.sendAiInitData(data)
                }
            }

            override fun onInitSuccess() {
                Timber.tag("AIChatStartup").i(
                    "startupId=$traceId stage=ai_project_apply_native result=success " +
                        "action=reinit readySignal=bt_init " +
                        "stageMs=${SystemClock.elapsedRealtime() - initStartedAtMs}"
                )
                // The ticket check runs on the main thread, and compareAndSet lets only the init
                // that still owns the ticket clear it and drain the waiters; a superseded init
                // leaves the newer ticket alone.
                AndroidSchedulers.mainThread().scheduleDirect {
                    if (inFlightInitTicket.compareAndSet(ticket, null)) {
                        drainInFlightWaiters()
                    }
                }
                // The slot is cleared only if it still holds this init's callback. If a newer
                // request replaced it, that request already fired it through getAndSet.
                pendingOnApplied.compareAndSet(pending, null)
                pending?.fireOnce()
                // On the AbMate SDK, EyeEar and Pritezo kits mark the AI service as authed after a
                // successful init.
                if ((aiKit is EyeEarKit || aiKit is PritezoKit) && isDeviceAbMateSDK()) {
                    abMateSDK.abMateManager.setAiServiceAuthed()
                }
            }

            override fun onInitFail() {
                Timber.tag("AIChatStartup").i(
                    "startupId=$traceId stage=ai_project_apply_native result=failed " +
                        "action=reinit readySignal=bt_init " +
                        "stageMs=${SystemClock.elapsedRealtime() - initStartedAtMs}"
                )
                AndroidSchedulers.mainThread().scheduleDirect {
                    if (inFlightInitTicket.compareAndSet(ticket, null)) {
                        // 清除已应用参数，使下次请求不会被判为等价而跳过
                        lastAppliedParams = null
                        drainInFlightWaiters()
                    }
                }
                pendingOnApplied.compareAndSet(pending, null)
                pending?.fireOnce()
                // Here only StarBurst on AbMate retries authentication after a failed init.
                if (aiKit is StarBurstKit && isDeviceAbMateSDK()) {
                    abMateSDK.abMateManager.retryAuthenticate(1)
                }
            }
        })
    }

    /** 观察连接状态 */
    fun observeConnectionState(): Observable<Boolean> =
        wearKit.connector.observeConnectorState().map { it == ConnectorState.CONNECTED }

    /**
     * 观察当前 AIKit 鉴权状态（[AUTH_STATE_AUTHED] = 鉴权成功）。
     */
    fun observeAuthState(): Observable<Int> = observeAuthState

    /** 当前 AIKit 类型 */
    fun getAiKitType(): AiKitType {
        // 强制 PriteZo：优先级最高
        if (PritezoChannelConfig.forceEnabled) return AiKitType.PRITEZO

        // 运行时设备灰度：channel_default 与按设备地址哈希百分比命中的权重，见 [PritezoChannelConfig]
        resolvePritezoByRuntimeStrategy()?.let { return it }

        if (isDeviceAbMateSDK())
            return getAbMateSDKAiKitType()
        else
            return getFcSDKAiKitType()
    }

    private fun resolvePritezoByRuntimeStrategy(): AiKitType? {
        // A runtime default of "pritezo" wins before any weighted rollout.
        if (PritezoChannelConfig.runtimeChannelDefault == "pritezo") {
            return AiKitType.PRITEZO
        }
        // A missing weight counts as 0 and disables the rollout; any weight of 100 or more always
        // hits, since buckets only reach 99.
        val weight = PritezoChannelConfig.runtimePritezoWeight ?: 0
        if (weight <= 0) return null
        val address = wearKit.connector.device?.address ?: return null
        // 地址哈希映射到 0..99，小于权重即命中
        return if ((address.hashCode() % 100 + 100) % 100 < weight) AiKitType.PRITEZO else null
    }

    fun isSupportOpus(): Boolean {
        if (isDeviceAbMateSDK()) {
            // A null repository value is not 1, so it reports no Opus support.
            return abMateSDK.abMateManager.repository.isSupportOpus().value == 1
        } else {
            return DeviceManager.isSupportOpus()
        }
    }

    fun isDeviceAbMateSDK(): Boolean {
        return wearKit.rawSDK is AbMateSDK
    }

    private fun getFcSDKAiKitType(): AiKitType {
        val raw = wearKit.speechAiAbility.suggestAiSDKs
        // The vendor reported by updateAiProvider and the device's suggestion list are both passed
        // to the routing policy, and the choice is logged with the MAC address.
        val result = AiKitRoutingPolicy.resolveFcVendor(serverAiProvider, raw)
        BajiAiLog.i(
            "vendor",
            "server=${serverAiProvider ?: "<fail>"} suggests=$raw kit=$result",
            mac = wearKit.connector.device?.address,
        )
        return result
    }

    private fun getAbMateSDKAiKitType(): AiKitType {
        // A missing support value becomes 0, so both flag checks fail and StarBurst is the
        // default. When both are supported, a zh-CN system locale picks StarBurst and any other
        // locale picks EyeEar.
        val support = abMateSDK.abMateManager.repository.aiKitSupport.value ?: 0
        val supportStarBurst = FlagUtil.isFlagEnabled(support, 1)
        val supportEyeEar = FlagUtil.isFlagEnabled(support, 2)
        return when {
            supportStarBurst && supportEyeEar -> if (context.getSystemLocale().isZhCN()) {
                AiKitType.STAR_BURST
            } else {
                AiKitType.EYE_EAR
            }

            supportEyeEar -> AiKitType.EYE_EAR
            else -> AiKitType.STAR_BURST
        }
    }

    /**
     * The AbMate path returns only STAR_BURST or EYE_EAR. Adding a type requires adding it to both
     * the class match and the constructor switch in observeAiKit.
     */
    enum class AiKitType {
        STAR_BURST, EYE_EAR, PRITEZO, MLT_CLOUD
    }
}
