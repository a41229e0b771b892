/*
 * Runs one device-started dial round: speech from the watch is transcribed, the final transcript
 * becomes a generated image, that image is previewed on the device, and after the device confirms,
 * a watch face is built and installed. onDeviceDialSession starts the round and onAsrCompleted
 * moves it forward. After that it advances only on device messages 501 and 502 passed to
 * onDialMessage, each checked against running, finalText and previewSent. Most per-round
 * subscriptions sit in disposables and are cancelled together by resetInternal. Error sends go
 * through terminalSends so a reset cannot cancel them.
 */
package com.pritezo.aibuds.ai

import android.content.Context
import android.graphics.Point
import android.net.Uri
import com.pritezo.aibuds.Utils
import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aibuds.earphone.AiAudioSourceWearKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 接管 DIAL 场景会话，驱动个性化表盘流程：
 * 录音（ASR）→ 终态文本 → 图像生成 → 发送效果预览图 → 设备端确认 →
 * 制作并安装表盘（WKDialStyleAbility）。
 *
 * 每个确认阶段 120 秒无确认则报 error 并复位；整轮 15 分钟看门狗到点复位。
 * 实例跨轮复用，每轮开始前 [resetInternal]，场景退出时 [onSceneExit] 复位。
 */
class DialFlowManager(
    private val context: Context,
    private val wearKit: WKWearKit,
    private val aiKitManager: AiKitManager,
    private val imageGenerator: DialImageGenerator = AiKitDialImageGenerator(context, aiKitManager),
) {

    /**
     * Holds the ASR stream, the round watchdog, confirm timers, the image chain and
     * sendCompletable sends. clear() in resetInternal cancels them all and keeps the container
     * usable for the next round.
     */
    private val disposables = CompositeDisposable()

    /**
     * Volatile so isRunning reads from other threads see the latest value. It is set only after
     * every admission check in onDeviceDialSession passes, and cleared by resetInternal.
     */
    @Volatile
    private var running = false
    private var audioSource: AiAudioSourceWearKit? = null
    /**
     * Replaced with a fresh instance on each reset so a new round never sees fragments from an old
     * one.
     */
    private var accumulator = AskQuestionAccumulator()
    /**
     * Non-null only after ASR completes with non-blank text. Message 501 is ignored until then.
     */
    private var finalText: String? = null

    /**
     * Becomes true only when the image send completes. Together with running, it gates message
     * 502.
     */
    private var previewSent = false
    /**
     * These two flags tell the confirm timer whether the device is still expected to answer. Once
     * both are false, a firing timer does nothing.
     */
    private var awaitingGenerateImage = false
    private var awaitingGenerateDial = false
    /**
     * Set as soon as generation yields a file, before the send finishes. The error handler uses it
     * to tell a generation failure from a send failure.
     */
    private var preparedImageFile: File? = null
    private var confirmTimerDisposable: Disposable? = null
    /**
     * Kept apart from disposables so a repeated 501 can cancel the previous generate-and-send
     * chain before starting another.
     */
    private var imageChainDisposable: Disposable? = null

    val isRunning: Boolean
        get() = running

    /** 设备端 DIAL 会话入口。 */
    fun onDeviceDialSession() {
        // A new session while one is active discards the old round first.
        if (running) resetInternal()
        // 会话入口先收敛陈旧的录音会话占用
        aiKitManager.resolveStaleRecordSession("onDeviceDialSession")

        // 与文件 ASR / ask / translate 互斥，占用时拒绝
        val occupant = DeviceTranslateBusy.rejectOccupant(
            askRunning = aiKitManager.askFlowManager.isRunning,
            dialRunning = false,
            fileAsrRunning = aiKitManager.isFileAsrRunning(),
        )
        // Any of these occupants rejects the session: the pending DIAL session is released and
        // OTHERS is sent.
        if (occupant != null || aiKitManager.translateFlowManager.isRunning) {
            Timber.tag(TAG).w("dial rejected, file asr/ask/translate running")
            rejectPendingSession(WKSpeechAiError.OTHERS)
            return
        }

        // 让出 App 侧音频给设备场景
        aiKitManager.preemptAppAudioForDeviceScene("onDeviceDialSession")

        // AI 未授权或其他 AI 流程占用时拒绝
        val aiKit = aiKitManager.aiKit
        // Only a non-null aiKit together with authState equal to 3 counts as authorised here.
        val authed = aiKit != null && aiKitManager.authState == 3
        val rejectError = DialFlowPolicy.sessionRejectError(authed, aiKitManager.isOtherAiFlowBusy())
        // If no policy error is given but aiKit is null, AUTH is reported instead.
        if (rejectError != null || aiKit == null) {
            Timber.tag(TAG).w("dial rejected, error=%s", rejectError?.name)
            rejectPendingSession(rejectError ?: WKSpeechAiError.AUTH)
            return
        }

        running = true

        // The audio source only accepts the DIAL scene.
        val source = AiAudioSourceWearKit(context, wearKit, targetScenes = setOf(WKSpeechSession.Scene.DIAL))
        audioSource = source

        disposables.add(
            aiKit.audio.asr(source, AiAsrParams(Utils.chatLanguage, null, false, false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        if (!running || result !is AiAsrResult.OriginalText) return@subscribe
                        // Only original-text results are kept. Results arriving after a reset are
                        // dropped by the running check.
                        accumulator.accept(result.index, result.text)
                    },
                    { error ->
                        Timber.tag(TAG).w(error, "dial asr failed")
                        // The error is sent before the reset, through terminalSends, so clearing
                        // disposables cannot cancel it.
                        sendDialError(WKSpeechAiError.UNRECOGNIZED)
                        resetInternal()
                    },
                    { onAsrCompleted() },
                ),
        )
        // Watchdog of 900 seconds for the whole round. It is in disposables, so every reset also
        // cancels it.
        disposables.add(
            Completable.timer(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (running) {
                        Timber.tag(TAG).w("dial round watchdog fired")
                        resetInternal()
                    }
                },
        )
    }

    private fun onAsrCompleted() {
        if (!running) return
        val text = accumulator.snapshot()
        // A whitespace-only transcript counts as nothing recognised and ends the round.
        if (text.isBlank()) {
            Timber.tag(TAG).i("dial asr empty result")
            sendDialError(WKSpeechAiError.UNRECOGNIZED)
            resetInternal()
            return
        }
        finalText = text
        // This send is in disposables, so a reset right after can cancel it.
        sendCompletable(
            wearKit.speechAiAbility.dial.sendText(text, true),
            "final text",
        )
        // From here the device has 120 seconds to send 501, or the round ends with OTHERS.
        awaitingGenerateImage = true
        armConfirmTimer("generate-image")
    }

    fun onDialMessage(message: WKSpeechAiMessage) {
        when (message.type) {
            // DIAL_GENERATE_IMAGE：按 Point 给出的预览尺寸生成图像并发送预览
            501 -> {
                if (!running) {
                    Timber.tag(TAG).w("DIAL_GENERATE_IMAGE ignored, dial not running")
                    return
                }
                val text = finalText
                if (text == null) {
                    Timber.tag(TAG).w("DIAL_GENERATE_IMAGE ignored, asr not finished")
                    return
                }
                val size = message.data as? Point
                // An invalid size sends an error but leaves the round and the pending confirm
                // timer in place, so a corrected 501 can still arrive.
                if (size == null || !DialFlowPolicy.isValidImageSize(size.x, size.y)) {
                    Timber.tag(TAG).w("DIAL_GENERATE_IMAGE invalid size: %s", message.data)
                    sendDialError(WKSpeechAiError.OTHERS)
                    return
                }
                // Clearing the flags and cancelling the old timer and chain lets 501 be repeated
                // to regenerate, even after a preview was sent.
                awaitingGenerateImage = false
                awaitingGenerateDial = false
                confirmTimerDisposable?.dispose()
                imageChainDisposable?.dispose()
                previewSent = false
                // The preview size is only logged. The generated size comes from
                // resolveGenerateSize.
                generateAndSendImage(text, size.x, size.y)
            }

            // DIAL_GENERATE_DIAL：仅在预览已发送后允许，否则 preparedImageFile 为空，pushDial 会直接返回
            502 -> {
                if (!DialFlowPolicy.canGenerateDial(running, previewSent)) {
                    Timber.tag(TAG).w(
                        "DIAL_GENERATE_DIAL ignored, running=%s previewSent=%s",
                        running,
                        previewSent,
                    )
                    return
                }
                awaitingGenerateDial = false
                confirmTimerDisposable?.dispose()
                // Any generate-dial confirm timer is cancelled before pushDial, which then resets
                // the round itself.
                pushDial()
            }

            else -> Unit
        }
    }

    private fun armConfirmTimer(label: String) {
        // Disposing the previous timer keeps at most one confirm timer live, so a stale label
        // cannot fire later.
        confirmTimerDisposable?.dispose()
        confirmTimerDisposable = Completable.timer(
            CONFIRM_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
            AndroidSchedulers.mainThread(),
        ).subscribe {
            // A timer that fires after its stage was confirmed finds both flags false and does
            // nothing.
            if (running && (awaitingGenerateImage || awaitingGenerateDial)) {
                Timber.tag(TAG).w("dial %s confirm timeout", label)
                sendDialError(WKSpeechAiError.OTHERS)
                resetInternal()
            }
        }.also { disposables.add(it) }
    }

    private fun generateAndSendImage(text: String, previewWidth: Int, previewHeight: Int) {
        val (width, height) = resolveGenerateSize()
        // Cleared first so that, if generation fails, the error handler sees null and reports it.
        preparedImageFile = null
        imageChainDisposable = imageGenerator.generate(text, width, height)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapObservable { imageFile ->
                preparedImageFile = imageFile
                Timber.tag(TAG).i(
                    "dial sendImage preview=%dx%d generated=%dx%d",
                    previewWidth,
                    previewHeight,
                    width,
                    height,
                )
                // sendImage emits integer progress values and completes when the transfer is done.
                wearKit.speechAiAbility.dial.sendImage(imageFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribe(
                { progress ->
                    Timber.tag(TAG).d("dial sendImage progress=%d", progress)
                },
                { error ->
                    if (preparedImageFile == null) {
                        Timber.tag(TAG).w(error, "dial prepare image failed")
                        // UnsupportedOperationException from generation maps to UN_SUPPORT. Every
                        // other generation failure maps to OTHERS.
                        val speechError = if (error is UnsupportedOperationException) {
                            WKSpeechAiError.UN_SUPPORT
                        } else {
                            WKSpeechAiError.OTHERS
                        }
                        // 图像生成阶段失败才上报 error
                        sendDialError(speechError)
                    } else {
                        Timber.tag(TAG).w(error, "dial sendImage failed")
                    }
                    // 重新等待确认，便于重试
                    awaitingGenerateImage = true
                    armConfirmTimer("image-retry")
                },
                {
                    // Only a completed send allows 502, and it starts the 120-second wait for it.
                    previewSent = true
                    awaitingGenerateDial = true
                    armConfirmTimer("generate-dial")
                    Timber.tag(TAG).i("dial sendImage complete")
                },
            ).also { disposables.add(it) }
    }

    private fun resolveGenerateSize(): Pair<Int, Int> {
        val shape = wearKit.deviceAbility.deviceInfo.shape
        // For example, a shape of 0x0 or a negative width gives 466x466.
        return if (shape.width > 0 && shape.height > 0) {
            shape.width to shape.height
        } else {
            DEFAULT_GENERATE_EDGE to DEFAULT_GENERATE_EDGE
        }
    }

    /**
     * 用生成的图像制作并安装表盘：
     * requestCloudDialStyleResources → requestConstraint → createCustom → installCustom。
     */
    private fun pushDial() {
        // Without a prepared file, nothing is installed and the round is not reset.
        val imageFile = preparedImageFile ?: return
        val dialFile = Uri.fromFile(imageFile)
        val dialStyleAbility = wearKit.dialStyleAbility

        // Each step feeds the next: cloud resources, then a constraint, then a custom dial built
        // from the image URI, then installation with progress.
        dialStyleAbility
            .requestCloudDialStyleResources()
            .flatMap { resources -> dialStyleAbility.requestConstraint(resources) }
            .flatMap { constraint ->
                dialStyleAbility.createCustom(constraint, WKDialStyleAbility.CreateInput.base(dialFile))
            }
            .flatMapObservable { output -> dialStyleAbility.installCustom(output.dialFile) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { progress ->
                    Timber.tag(TAG).d("dial install progress=%d", progress.progress)
                },
                { error ->
                    Timber.tag(TAG).w(error, "dial install failed")
                },
                {
                    Timber.tag(TAG).i("dial install complete")
                },
            )
        // 安装订阅不入 disposables，不等安装完成即复位本轮状态
        resetInternal()
    }

    /** 场景退出时复位。 */
    fun onSceneExit() {
        Timber.tag(TAG).i("dial scene exit, running=%s", running)
        resetInternal()
    }

    fun release() {
        resetInternal()
        // terminalSends is cleared only here, which also cancels error sends still in flight.
        terminalSends.clear()
    }

    private fun resetInternal() {
        // Disposing here stops the ASR stream, timers and image chain, so none of their callbacks
        // run after the reset.
        disposables.clear()
        imageChainDisposable = null
        confirmTimerDisposable = null
        // The audio source is stopped explicitly, in addition to the ASR subscription being
        // cancelled.
        audioSource?.stop()
        audioSource = null
        running = false
        finalText = null
        previewSent = false
        awaitingGenerateImage = false
        awaitingGenerateDial = false
        preparedImageFile = null
        accumulator = AskQuestionAccumulator()
    }

    private fun rejectPendingSession(error: WKSpeechAiError) {
        // A pending DIAL session is released only if one exists. The error is sent in either case.
        if (SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.DIAL))) {
            SpeechSessionStore.releasePending(WKSpeechSession.Reason.UNKNOWN)
        }
        sendTerminal(wearKit.speechAiAbility.dial.sendError(error, ""), "reject error")
    }

    private fun sendDialError(error: WKSpeechAiError) {
        // error 经 terminalSends 发送，resetInternal 不会中断
        sendTerminal(wearKit.speechAiAbility.dial.sendError(error, ""), "dial error")
    }

    /**
     * Round-scoped send, cancelled by the next resetInternal.
     */
    private fun sendCompletable(completable: Completable, label: String) {
        disposables.add(
            completable.subscribe({}, { error ->
                Timber.tag(TAG).w(error, "dial send %s failed", label)
            }),
        )
    }

    // 终态发送用独立的 terminalSends（不入会话 disposables），resetInternal 不会中断，仅 release 时清理
    private val terminalSends = CompositeDisposable()

    /**
     * Survives resets. Only release cancels these sends.
     */
    private fun sendTerminal(completable: Completable, label: String) {
        terminalSends.add(
            completable.subscribe({}, { error ->
                Timber.tag(TAG).w(error, "dial send %s failed", label)
            }),
        )
    }

    companion object {
        private const val TAG = "DialFlowManager"
        /**
         * Square edge used when the device shape reports a non-positive width or height.
         */
        private const val DEFAULT_GENERATE_EDGE = 466

        /**
         * 900 seconds, that is 15 minutes, for a whole round.
         */
        private const val ROUND_TIMEOUT_SECONDS = 900L
        private const val CONFIRM_TIMEOUT_SECONDS = 120L
    }
}
