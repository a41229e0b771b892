/*
 * Handles the watch-initiated AI voice features. It listens to device messages, records Opus audio
 * streamed from the watch, decodes it to PCM and sends the PCM file for speech recognition.
 * Depending on autoSendDevice, the resulting text, chat answers or generated images either go back
 * to the watch or go to an FcAiCallback. Record-start messages call startRecordAudio, whose status
 * subscription starts a consumer thread that drains the connector's opus queue into opusDatas and
 * pcmDatas. Stop messages or an end status run stopTransfer, which halts the consumer, writes
 * output.opus and output.pcm under the log directory and runs recognition. Images and dials reach
 * the watch through startOta as DIAL DFUs, setShape must be called before any dial is built, and
 * release disposes the subscriptions.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pritezo.fitcloud.sdk.R
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcAiErrorCode
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcAiErrorType
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.ability.spec.FcAiCallback
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.FcConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo
import com.pritezo.fitcloud.sdk.v2.utils.AppFiles
import com.pritezo.fitcloud.sdk.v2.utils.BitmapHelper
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialDrawer
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import com.pritezo.opus.tool.OpusDecoder
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * Holds one shared set of AI session state: the recording buffers, the last image and its target
 * size, the DFU progress subscription and the app-supplied callbacks. Each new session overwrites
 * this state instead of keeping it per request.
 */
class SpeechAigcFeature(
    private val context: Context,
    private val connector: FcConnectorImpl,
    private val configFeature: FcConfigFeature,
) : FcFeature {
    /**
     * Source of Opus status events and of the opusQueue that the consumer thread drains.
     */
    private val fcOpusFeature = connector.internalOpusFeature()
    /**
     * Raw Opus frames of the current recording, written unchanged to output.opus. The list is
     * cleared when recording starts and after a successful recognition in stopTransfer.
     */
    private val opusDatas = mutableListOf<ByteArray>()
    /**
     * One decoder instance is reused across recordings, and only the consumer thread calls it.
     */
    private val opusDecoder = OpusDecoder()
    /**
     * PCM chunks decoded from each Opus frame, in arrival order. Their concatenation becomes
     * output.pcm, the file handed to speech recognition.
     */
    private val pcmDatas = mutableListOf<ByteArray>()
    /**
     * Kept so that the stop paths and release can interrupt a consumer that is blocked in take().
     */
    private var consumeThread: Thread? = null
    /**
     * True while a consumer thread should keep taking from the queue. startConsumeQueue uses
     * getAndSet, so a repeated start status does not launch a second thread.
     */
    private val isConsuming = AtomicBoolean(false)

    /**
     * Image most recently produced or chosen for the watch. generateDial builds both the dial
     * background and the preview from it, and does nothing while it is null.
     */
    private var targetBitmap: Bitmap? = null
    /**
     * Display shape of the watch, set through setShape. It is read directly when message 121
     * arrives or startOtaAiDial builds its asset name, so setShape must run first.
     */
    private lateinit var currentShape: FcShape
    private var targetBitmapFile: File? = null
    /**
     * Target image size taken from the last 120 message. While either value is zero,
     * sendAiImageToDevice only stores the bitmap and sends nothing.
     */
    private var aigcWidth = 0
    private var aigcHeight = 0
    private var connectionId = 0
    /**
     * Replaced on each new recording, so only the latest session's status events are handled.
     */
    private var opusObserverDisposable: Disposable? = null
    /**
     * Progress subscription of the most recent DFU. It is disposed when a new OTA starts, on
     * release, and whenever sendErrorMsgToDevice runs.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Receive the chat answer text and the TTS value from the 104 flow; while they are null, those
     * results are dropped.
     */
    private var chatResultExecutor: ((String) -> Unit)? = null
    private var chatTTSExecutor: ((String) -> Unit)? = null
    private val messageDisposable: Disposable
    private var pushInfo: FcDialPushInfo? = null
    /**
     * Every app-facing result goes through this callback with ?., so events that arrive while it
     * is null are lost.
     */
    private var aiCallback: FcAiCallback? = null
    /**
     * When true, the feature sends results to the watch itself; when false, it only reports them
     * to aiCallback so the app can decide. initAi sets it.
     */
    private var autoSendDevice = true

    companion object {
        private const val TAG = "SpeechAigcFeature"
    }

    init {
        // The subscription lives until release. No scheduler is applied here, so the handlers run
        // on whatever thread the message stream emits on.
        messageDisposable = connector.messageFeature().observerMessage()
            .subscribe({ message: FcMessageInfo ->
                Timber.tag(TAG).i("message type == %s", message.type)
                when (message.type) {
                    // Types 103 and 118 both start a new recording and discard any buffered audio.
                    103 -> {
                        startRecordAudio()
                    }

                    100 -> {
                        // Only forwards the request to the app callback; nothing is sent to the
                        // watch from here.
                        aiCallback?.sendAnswerToDevice()
                    }

                    104 -> {
                        Timber.tag(TAG).i("CHAT_TRANSFER_STOP")
                        // As in stopTransfer, the consumer is stopped before the files are written.
                        isConsuming.set(false)
                        consumeThread?.interrupt()
                        consumeThread = null
                        fcOpusFeature.stopOpusTransfer()
                        setOpusFile()
                        setPcmFile(
                            execute = { text ->
                                val maxSize = connector.settingsFeature.getAiChatResultMaxSize()
                                val maxResultSize = if (maxSize == -1) 1200 else maxSize
                                if (autoSendDevice) {
                                    // A maxSize of -1 from settings falls back to 1200 bytes.
                                    // onErrorComplete turns a failed question send into
                                    // completion, so the answer lookup still starts.
                                    connector.settingsFeature.sendChatTextPacket(0x00, text, true, maxResultSize)
                                        .onErrorComplete()
                                        .subscribe({
                                            // The answer goes out as type 0x01 after the
                                            // question's 0x00. chatResultExecutor receives the
                                            // answer, and only after its send succeeds.
                                            ChatApiHelper.getInstance().getOverseasAnswer(text,
                                                { answer ->
                                                    connector.settingsFeature.sendChatTextPacket(
                                                        0x01, answer, true, maxResultSize
                                                    ).subscribe(
                                                        { chatResultExecutor?.invoke(answer) },
                                                        { e -> Timber.tag(TAG).w(e, "sendChatTextAnswer failed") }
                                                    )
                                                },
                                                { tts -> chatTTSExecutor?.invoke(tts) }
                                            ) { code, msg ->
                                                // The app gets the error, and the watch gets it in
                                                // place of the answer it waits for.
                                                val offline = code == 9999
                                                // 9999 is the only code mapped to the offline error;
                                                // every other code becomes UNKNOWN for both the app
                                                // and the watch.
                                                aiCallback?.onError(
                                                    if (offline) FcAICommonErrorCode.INTERNET_CONNECTION_OFFLINE else FcAICommonErrorCode.UNKNOWN,
                                                    Throwable(msg)
                                                )
                                                sendErrorMsgToDevice(
                                                    FcAiErrorType.ERROR_TYPE_AI_CHAT,
                                                    if (offline) FcAiErrorCode.AI_ERROR_CODE_NO_NETWORK else FcAiErrorCode.AI_ERROR_CODE_UNKNOWN,
                                                    msg
                                                )
                                            }
                                        }, { e ->
                                            Timber.tag(TAG).w(e, "sendChatTextQuestion failed")
                                        })
                                } else {
                                    // With autoSendDevice off, the recognized text goes only to
                                    // the app, and no chat request is made.
                                    aiCallback?.asrResult(text)
                                }
                            },
                            fail = { code, msg ->
                                val errorCode = when (code) {
                                    // This mapping matches the one in stopTransfer, except that
                                    // code 9 becomes TASK_TIMEOUT only here.
                                    9 -> FcAICommonErrorCode.TASK_TIMEOUT
                                    9999 -> FcAICommonErrorCode.INTERNET_CONNECTION_OFFLINE
                                    1 -> FcAICommonErrorCode.SDK_NOT_INITIALIZED
                                    2 -> FcAICommonErrorCode.INVALID_PARAMETER
                                    3 -> FcAICommonErrorCode.BAD_SERVER_RESPONSE
                                    4 -> FcAICommonErrorCode.RECOGNIZE_FAILED
                                    else -> FcAICommonErrorCode.UNKNOWN
                                }
                                Timber.tag(TAG).i("asrResult fail code=%s error=%s msg=%s", code, errorCode, msg)
                                aiCallback?.onError(errorCode, Throwable(msg))
                            }
                        )
                    }

                    118 -> {
                        Timber.tag(TAG)
                            .i("SPEECH_AIGC_ASR_RECORD_START received; aiCallback=%s", aiCallback != null)
                        startRecordAudio()
                    }

                    119 -> {
                        Timber.tag(TAG).i(
                            "SPEECH_AIGC_ASR_RECORD_STOP received; aiCallback=%s; autoSendDevice=%s",
                            aiCallback != null,
                            autoSendDevice
                        )
                        // Uses the same stop path as an end status from the Opus stream. The
                        // recognized text goes back to the watch as an ASR result and does not
                        // start a chat.
                        stopTransfer()
                    }

                    120 -> {
                        val bytes = message.data as ByteArray
                        // A payload shorter than the six header bytes is ignored. Bytes 0-1 hold
                        // the width, 2-3 the height and 4-5 a text length that is only logged. The
                        // text is decoded from every byte after offset 6, whatever that length
                        // says.
                        if (bytes.size < 6) return@subscribe
                        val width = BytesUtil.bytes2Int(bytes, 0, 2, true)
                        val height = BytesUtil.bytes2Int(bytes, 2, 2, true)
                        val textLen = BytesUtil.bytes2Int(bytes, 4, 2, true)
                        val textBytes = bytes.copyOfRange(6, bytes.size)
                        // Stored so that a later sendAiImageToDevice scales the app's image to
                        // this size.
                        aigcWidth = width
                        aigcHeight = height

                        Timber.tag(TAG).i(
                            "SPEECH_AIGC_TEXT_RESULT width=%d height=%d textLength=%d bytes=%d",
                            width, height, textLen, textBytes.size
                        )
                        val text = String(textBytes, Charsets.UTF_8)
                        Timber.tag(TAG).i(
                            "SPEECH_AIGC_TEXT_RESULT text=%s", text
                        )
                        // Only the first result is used, and its second element is read as an
                        // image file path. The 0x00 status goes to the watch as soon as an image
                        // comes back.
                        ChatApiHelper.getInstance()
                            .generateImages(text, 1, "308", { result ->
                                sendGenerateImageResult(0x00).subscribe(
                                    {},
                                    { e -> Timber.tag(TAG).w(e, "sendGenerateImageResult(0x00) error") })
                                // With autoSendDevice, the image is scaled to the requested size,
                                // saved, wrapped into a DFU file and pushed with otaImage true, so
                                // no dial callbacks fire. Otherwise only the file path goes to the
                                // app.
                                if (autoSendDevice) {
                                    Timber.tag(TAG).i("originFilePath == ${result[0].second}")
                                    val srcBitmap = BitmapFactory.decodeFile(result[0].second)
                                    targetBitmap = srcBitmap
                                    val bitmap = BitmapHelper.scaleBitmap(srcBitmap!!, width, height)
                                    val path = BitmapHelper.saveBitmapToLocal(context, bitmap, 30)
                                    val targetFile = File(path)
                                    val pair = DfuFileHelper.createSpeechAigcDfuFile(
                                        context,
                                        targetFile,
                                        connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
                                    )
                                    startOta(pair, true)
                                } else {
                                    aiCallback?.aigcResult(result[0].second)
                                }
                            }, { code, msg ->
                                Timber.tag(TAG).w("aigcResult fail code=%s msg=%s", code, msg)

                                val errorCode = when (code) {
                                    201 ->
                                        FcAICommonErrorCode.RECOGNIZE_FAILED

                                    9999 ->
                                        FcAICommonErrorCode.INTERNET_CONNECTION_OFFLINE // no network

                                    282000 ->
                                        FcAICommonErrorCode.SERVER_INTERNAL_ERROR
                                    // 任务超时
                                    216203 ->
                                        FcAICommonErrorCode.TASK_TIMEOUT

                                    111 ->
                                        FcAICommonErrorCode.NEED_TO_CHECK_DETAILS_MESSAGE

                                    501 ->
                                        FcAICommonErrorCode.CONTENT_INTERCEPTED_DUE_TO_PROFANITY

                                    282004 ->
                                        FcAICommonErrorCode.CONTENT_INTERCEPTED_DUE_TO_OTHER_REASON

                                    503 ->
                                        FcAICommonErrorCode.CONTENT_INTERCEPTED_DUE_TO_COPYRIGHT

                                    216201 ->
                                        FcAICommonErrorCode.REFERENCE_IMAGE_FORMAT_NOT_SATISFIED

                                    107 ->
                                        FcAICommonErrorCode.SERVICE_NOT_ENABLED

                                    104 ->
                                        FcAICommonErrorCode.DEVICE_PROHIBITED

                                    106 ->
                                        FcAICommonErrorCode.CHANNEL_PROHIBITED

                                    500 ->
                                        FcAICommonErrorCode.DEVICE_NOT_REGISTERED

                                    108 ->
                                        FcAICommonErrorCode.INVALID_PARAMETER

                                    else ->
                                        FcAICommonErrorCode.UNKNOWN
                                }
                                aiCallback?.onError(errorCode, Throwable(msg))

                                // The watch receives one byte: 0x01 when the code mapped to
                                // offline (9999), and 0xFF for any other code. For example, code
                                // 501 reports CONTENT_INTERCEPTED_DUE_TO_PROFANITY to the app but
                                // 0xFF to the watch.
                                val src = when (errorCode) {
                                    FcAICommonErrorCode.INTERNET_CONNECTION_OFFLINE -> 0x01
                                    else -> 0xFF
                                }
                                sendGenerateImageResult(src.toByte())
                                    .onErrorComplete().subscribe(
                                        {},
                                        { e -> Timber.tag(TAG).w(e, "sendGenerateImageResult fail") })
                            })
                    }

                    121 -> {
                        if (autoSendDevice) {
                            // The 368x448 shape uses its own base dial asset, and every other
                            // shape uses gui_dial.bin. The asset is copied to filesDir on each
                            // request, overwriting the earlier copy.
                            val binFileName =
                                if (currentShape.width == 368 && currentShape.height == 448) {
                                    "gui_dial_368_448.bin"
                                } else {
                                    "gui_dial.bin"
                                }
                            // If the asset copy fails, nothing is built and no callback fires.
                            // Unlike startOtaAiDial, this path does not check the file with
                            // isValidBin.
                            copyAssetToInternalStorage(context, binFileName)?.let { srcFile ->
                                Timber.tag(TAG).i("copyAssetToInternalStorage binFile == ${srcFile.name}")
                                generateDial(srcFile) {
                                    Timber.tag(TAG).i("generateDial binFile == it == %s", it.name)
                                    startOta(it, false)
                                }
                            }
                        } else {
                            // Leaves dial building to the app, which can call startOtaAiDial.
                            aiCallback?.generateDialByImageAndOta()
                        }
                    }

                    122 -> {
                        targetBitmapFile?.delete()
                    }

                    else -> {

                    }
                }
            })
        // Results go to the watch by default until initAi changes this.
        autoSendDevice = true
    }

    override fun release() {
        Timber.tag(TAG).i("release()")
        // After release, the message subscription is disposed, so this instance handles no further
        // device messages.
        fcOpusFeature.stopOpusTransfer()
        progressDisposable?.dispose()
        opusObserverDisposable?.dispose()
        messageDisposable.dispose()
        // Clearing the flag and interrupting wakes a consumer blocked in take() and ends its loop.
        isConsuming.set(false)
        consumeThread?.interrupt()
        consumeThread = null
    }


    /**
     * The frame is a two-byte big-endian length followed by at most 1200 bytes of UTF-8 text, sent
     * with PacketSender under 0x08/0x2c.
     */
    private fun sendAsrResultText(text: String): Completable {
        text.toByteArray(Charsets.UTF_8).let {
            var payloadLen = it.size.coerceAtMost(1200)
            // Moves the cut back while the first excluded byte is a UTF-8 continuation byte
            // (10xxxxxx), so no character is split. Example: one ASCII byte plus 400 three-byte
            // characters is 1201 bytes. Indexes 1200 and 1199 are continuation bytes and 1198 is a
            // lead byte, so payloadLen ends at 1198 and the header is 0x04 0xAE.
            while (payloadLen in 1 until it.size && (it[payloadLen].toInt() and 0xC0) == 0x80) payloadLen--
            val data = ByteArray(2 + payloadLen)
            data[0] = ((payloadLen shr 8) and 0xFF).toByte()
            data[1] = (payloadLen and 0xFF).toByte()
            System.arraycopy(it, 0, data, 2, payloadLen)
            return PacketSender.send(
                0x08,
                0x2c,
                data,
                connector
            )
        }
    }

    /**
     * Builds the same frame as sendAsrResultText plus one trailing status byte: SUCCESS 0,
     * NO_NETWORK 2, UNRECOGNIZED 3 and any other code 1. For the text "ok" with SUCCESS, the bytes
     * are 00 02 6F 6B 00.
     */
    private fun sendAsrResultTextTitan(text: String, errorCode: FcAiErrorCode): Completable {
        text.toByteArray(Charsets.UTF_8).let {
            var payloadLen = it.size.coerceAtMost(1200)
            while (payloadLen in 1 until it.size && (it[payloadLen].toInt() and 0xC0) == 0x80) payloadLen--
            val data = ByteArray(2 + payloadLen + 1)
            data[0] = ((payloadLen shr 8) and 0xFF).toByte()
            data[1] = (payloadLen and 0xFF).toByte()
            System.arraycopy(it, 0, data, 2, payloadLen)
            data[2 + payloadLen] = (when (errorCode) {
                FcAiErrorCode.AI_ERROR_CODE_SUCCESS -> 0
                FcAiErrorCode.AI_ERROR_CODE_NO_NETWORK -> 2
                FcAiErrorCode.AI_ERROR_CODE_UNRECOGNIZED -> 3
                else -> 1
            }).toByte()
            return PacketSender.send(
                0x08,
                0x2c,
                data,
                connector
            )
        }
    }


    /**
     * Each recording starts with empty buffers and a fresh status subscription. Status events are
     * handled on the io scheduler, so startConsumeQueue and stopTransfer run there when triggered
     * from this stream.
     */
    private fun startRecordAudio() {
        Timber.tag(TAG).i("startRecordAudio() enter")
        pcmDatas.clear()
        opusDatas.clear()
        opusObserverDisposable?.dispose()
        opusObserverDisposable =
            fcOpusFeature.observerResult()
                .observeOn(Schedulers.io())
                .subscribe({ opus ->
                    Timber.tag(TAG).i("opus.status == ${opus.status}")
                    when (opus.status) {
                        // Status 0 starts the consumer and 2 ends the recording exactly like
                        // message 119. Status -1 is only logged and leaves the buffers and the
                        // consumer as they are.
                        0 -> {
                            Timber.tag(TAG).i("STATUS_START -> start consuming queue")
                            startConsumeQueue()
                        }

                        2 -> {
                            Timber.tag(TAG).i("STATUS_END -> stopTransfer()")
                            stopTransfer()
                        }

                        -1 -> {
                            Timber.tag(TAG).w("STATUS_ERROR")
                        }
                    }
                }, { e ->
                    Timber.tag(TAG).w(e, "observerResult onError")
                })

        Timber.tag(TAG).i("call startOpusTransfer()")
        // Errors from starting the transfer are only logged; neither the watch nor the app is
        // told.
        fcOpusFeature.startOpusTransfer()
            .doOnError { e ->
                Timber.tag(TAG).e(e, "startOpusTransfer error")
            }
            .subscribe(
                {
                },
                { e ->
                    Timber.tag(TAG).e(e, "startOpusTransfer subscribe error")
                }
            )
    }

    /**
     * The consumer is signalled to stop before the device stream is stopped and the buffers are
     * written. Recognition then runs on the PCM file just written.
     */
    private fun stopTransfer() {
        Timber.tag(TAG).i("stopTransfer() enter")

        isConsuming.set(false)
        consumeThread?.interrupt()
        consumeThread = null

        fcOpusFeature.stopOpusTransfer()

        setOpusFile()
        setPcmFile(
            execute = { result ->
                pcmDatas.clear()
                opusDatas.clear()
                Timber.tag(TAG).i("setPcmFile result text.length=%d", result.length)
                // 安全地异步发送结果到设备，使用 runCatching 避免抛出导致崩溃
                if (autoSendDevice) {
                    // The buffers are cleared only on success; after a failure they keep the audio
                    // until the next recording starts. Send errors reach an empty handler and are
                    // dropped.
                    runCatching {
                        sendAsrResultText(result).subscribe(
                            { /* success */ },
                            { }
                        )
                    }
                } else {
                    // Without autoSendDevice, the text goes to asrAigcResult, and if no callback
                    // is set the result is only logged.
                    aiCallback?.asrAigcResult(result) ?: run {
                        Timber.tag(TAG).w("asrAigcResult callback is null, result: $result")
                    }
                }
            },
            fail = { code, message ->
                val errorCode = when (code) {
                    // Uses the same mapping as the 104 flow but without code 9, so 9 and any other
                    // unlisted code become UNKNOWN.
                    9999 ->
                        FcAICommonErrorCode.INTERNET_CONNECTION_OFFLINE

                    1 ->
                        FcAICommonErrorCode.SDK_NOT_INITIALIZED

                    2 ->
                        FcAICommonErrorCode.INVALID_PARAMETER

                    3 ->
                        FcAICommonErrorCode.BAD_SERVER_RESPONSE

                    4 ->
                        FcAICommonErrorCode.RECOGNIZE_FAILED

                    else ->
                        FcAICommonErrorCode.UNKNOWN
                }
                Timber.tag(TAG).w(
                    "asrAigcResult fail code=%s error=%s msg=%s",
                    code,
                    errorCode,
                    message
                )
                aiCallback?.onError(
                    errorCode,
                    Throwable(message)
                ) ?: run {
                    Timber.tag(TAG)
                        .w("onError callback is null, errorCode=%s msg=%s", errorCode, message)
                }
            }
        )

    }

    /**
     * Copies an asset into filesDir under the same name, replacing any earlier copy, and returns
     * that file. A missing asset makes open throw an IOException, so the result is null.
     */
    private fun copyAssetToInternalStorage(context: Context, assetFileName: String): File? {
        return try {
            val assetManager = context.assets
            val inputStream = assetManager.open(assetFileName)
            val outFile = File(context.filesDir, assetFileName)

            inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output)
                }
            }
            outFile
        } catch (e: IOException) {
            Timber.tag(TAG).w(e, "copyAsset failed: $assetFileName")
            null
        }
    }

    /**
     * Public entry for an app-chosen image. The image is always kept as targetBitmap, so a later
     * dial build uses it. It is sent as an image OTA only after a 120 message has supplied a
     * non-zero size.
     */
    fun sendAiImageToDevice(path: String) {
        Timber.tag(TAG).i("sendAiImageToDevice path:%s", path)
        val bitmap = BitmapFactory.decodeFile(path)
        targetBitmap = bitmap
        if (aigcWidth != 0 && aigcHeight != 0) {
            val dstBitmap = BitmapHelper.scaleBitmap(
                bitmap!!, aigcWidth, aigcHeight
            )
            val newBitmapPath = BitmapHelper.saveBitmapToLocal(context, dstBitmap, 30)
            val tagetFile = File(newBitmapPath)
            val pair = DfuFileHelper.createSpeechAigcDfuFile(
                context,
                tagetFile,
                connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
            )
            startOta(pair, true)
        }
    }

    /**
     * A supplied baseDialFile replaces the shape-based asset. The file must pass isValidBin;
     * otherwise the app gets otaDialThrowable with OTA_ACK_FILE_ITEM_ERROR and no DFU starts.
     * DialWriter errors from generateDial propagate to the caller.
     */
    @Throws(DialWriter.WriterException::class)
    fun startOtaAiDial(
        imagePath: String,
        baseDialFile: File? = null
    ) {
        // Overwrites targetBitmap, which generateDial reads.
        targetBitmap = BitmapFactory.decodeFile(imagePath)
        val binFile = if (baseDialFile != null) {
            baseDialFile
        } else {
            val binFileName = if (currentShape.width == 368 && currentShape.height == 448) {
                "gui_dial_368_448.bin"
            } else {
                "gui_dial.bin"
            }
            copyAssetToInternalStorage(context, binFileName)
        }
        Timber.tag(TAG).i("startOtaAiDial binFile == ${binFile?.name}")

        if (binFile != null && binFile.isValidBin()) {
            generateDial(binFile) {
                Timber.tag(TAG).i("generateDial binFile == ${it.name}")
                startOta(it, false)
            }
        } else {
            aiCallback?.otaDialThrowable(
                IllegalArgumentException("binFile not found"), FcACKTypeInfo.OTA_ACK_FILE_ITEM_ERROR
            )
        }
    }

    /**
     * Builds the dial from targetBitmap and the base bin, writes it to temp_<name> in the dial
     * directory and hands that file to otaExecute. Without a bitmap or a background, it returns
     * without calling otaExecute, so no OTA starts and no callback fires.
     */
    private fun generateDial(binFile: File, otaExecute: (dest: File) -> Unit) {
        ChatApiHelper.getInstance().logDebug("binFile === $binFile")
        val shape = currentShape
        val srcBitmap = targetBitmap ?: return
        val background = DialDrawer.createDialBackground(
            srcBitmap, shape, DialDrawer.ScaleType.CENTER_CROP
        )
        // Sizes are derived from the shape. For 368x448, shape.width gives 368, 368/1.5 = 245.3
        // rounds to 245, and 448/1.5 = 298.7 rounds to 299.
        val preview = DialDrawer.createDialPreview(
            srcBitmap,
            BitmapFactory.decodeResource(context.resources, R.drawable.fc_dial_custom_style_black),
            shape,
            DialDrawer.ScaleType.CENTER_CROP,
            DialDrawer.Position.BOTTOM,
            shape.width,
            (shape.width / 1.5).roundToInt(),
            (shape.height / 1.5).roundToInt()
        )
        // The saved preview's path is not used further; DialWriter receives the in-memory preview.
        preview?.let { BitmapHelper.saveBitmapToLocal(context, preview) }
        if (background != null) {
            val dialWriter = DialWriter(
                binFile, background, preview, DialDrawer.Position.BOTTOM, true, 1, 0
            )
            // The name is fixed per base bin, so each build overwrites the previous temp dial.
            val dest = File(AppFiles.dirDial(context), "temp_" + binFile.name)
            dialWriter.setCopyFile(dest)
            dialWriter.setAutoScaleBackground(true)
            dialWriter.setAutoScalePreview(true)
            // execute writes the dial before the OTA starts. If it throws a WriterException,
            // otaExecute is not called.
            dialWriter.execute()
            otaExecute.invoke(dest)
        } else {
            Timber.tag(TAG).w("generateDial background is null")
        }
    }

    /**
     * Concatenates the raw Opus frames into output.opus in the log directory, overwriting it each
     * session. Write errors are logged and do not stop recognition.
     */
    private fun setOpusFile() {
        try {
            val outputFilePath = AppFiles.dirLog(context) + "/output.opus"
            val outputStream = FileOutputStream(outputFilePath)
            val bufferedOutputStream = BufferedOutputStream(outputStream)
            for (opusData in opusDatas) {
                bufferedOutputStream.write(opusData)
            }
            bufferedOutputStream.close()
            outputStream.close()
            Timber.tag(TAG).i("OPUS文件已成功写入：$outputFilePath opusDatas=${opusDatas.size}\"")

        } catch (e: IOException) {
            Timber.tag(TAG).w(e, "写OPUS失败")
        }
    }

    /**
     * Concatenates the PCM chunks into output.pcm and passes its path to recognizeAudioFile, which
     * reports through execute and fail. If writing throws, the trace is printed and neither
     * callback runs, so the session ends with no result and no error.
     */
    private fun setPcmFile(execute: (String) -> Unit, fail: (Int, String) -> Unit) {
        try {
            val outputFilePath = AppFiles.dirLog(context) + "/output.pcm"
            val outputStream = FileOutputStream(outputFilePath)
            val bufferedOutputStream = BufferedOutputStream(outputStream)
            // Iterates a copy of the list taken at this moment.
            pcmDatas.toList().forEach { pcmData ->
                bufferedOutputStream.write(pcmData)
            }
            bufferedOutputStream.close()
            outputStream.close()
            Timber.tag("ChatApiHelper")
                .i("PCM文件已成功写入：$outputFilePath pcmDatas=${pcmDatas.size}\"")
            ChatApiHelper.getInstance()
                .recognizeAudioFile(outputFilePath, callback = execute, fail = fail)

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Starts one background thread that blocks on the opus queue until isConsuming is cleared or
     * the thread is interrupted.
     */
    private fun startConsumeQueue() {
        if (isConsuming.getAndSet(true)) {
            Timber.tag(TAG).w("consume already running, ignore")
            return
        }
        val q = fcOpusFeature.opusQueue

        // A previous thread handle is interrupted before being replaced, so consumeThread refers
        // only to the new thread.
        consumeThread?.interrupt()
        consumeThread = Thread {
            Timber.tag(TAG).i("consumeThread started, isInterrupted=%s", Thread.currentThread().isInterrupted)

            try {
                while (!Thread.currentThread().isInterrupted && isConsuming.get()) {
                    try {
                        val opus = q.take()

                        // Each frame is kept raw and also decoded. A null or empty decode adds
                        // nothing to pcmDatas, but the frame is still saved in opusDatas.
                        opusDatas.add(opus)

                        val pcmList = opusDecoder.decode(opus)
                        if (!pcmList.isNullOrEmpty()) {
                            pcmDatas.addAll(pcmList)
                        }

                    } catch (e: InterruptedException) {
                        Timber.tag(TAG).i("consumeThread interrupted")
                        // Restores the interrupt flag, which the interrupted take() cleared,
                        // before leaving the loop.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            } catch (t: Throwable) {
                Timber.tag(TAG).e(t, "consumeThread crashed")
            }

            Timber.tag(TAG).i("consumeThread finished")
        }.apply { name = "OpusConsumeThread" }
        consumeThread!!.start()
    }


    /**
     * Starts a DIAL-type DFU of binFile on a new DfuManager. otaImage true is used for generated
     * images and keeps the app's ready and progress callbacks silent. false is used for dials: it
     * calls otaDialReady first, then forwards progress with negative values clamped to 0, so -1
     * becomes 0.
     */
    private fun startOta(binFile: File, otaImage: Boolean = true) {
        val newDfuManager = connector.newDfuManager(true)
        if (!otaImage) {
            aiCallback?.otaDialReady()
        }
        newDfuManager.start(FcDfuManager.DfuType.DIAL, Uri.fromFile(binFile), 0)
            .subscribe({
            }, { e ->
                Timber.tag(TAG).w(e, "startOta error")
                // FcDfuException codes are translated with FcACKTypeInfo.fromInt, and any other
                // error becomes OTA_UNKNOWN. Errors are reported for both image and dial
                // transfers.
                val otaError = if (e is FcDfuException) {
                    FcACKTypeInfo.fromInt(e.errorCode)
                } else {
                    FcACKTypeInfo.OTA_UNKNOWN
                }
                aiCallback?.otaDialThrowable(e, otaError)
            })
        // Only the newest DFU's progress is observed.
        progressDisposable?.dispose()
        progressDisposable = newDfuManager
            .observerStateProgress()
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe({ stateProgress ->
                Timber.tag(TAG).i(
                    "dfu progress=%d state=%s",
                    stateProgress.progress,
                    stateProgress.state
                )
                if (!otaImage) {
                    aiCallback?.otaDialProgress(if (stateProgress.progress >= 0) stateProgress.progress else 0)
                }
            }, { e ->
                Timber.tag(TAG).w(e, "dfu progress error")
                val otaError = if (e is FcDfuException) {
                    FcACKTypeInfo.fromInt(e.errorCode)
                } else {
                    FcACKTypeInfo.OTA_UNKNOWN
                }
                aiCallback?.otaDialThrowable(e, otaError)
            })
    }

    /**
     * Sends a one-byte image-generation status. Its callers here use 0x00 after an image arrives,
     * 0x01 for offline and 0xFF for other failures.
     */
    fun sendGenerateImageResult(b: Byte): Completable {
        return PacketSender.send(
            0x08,
            0x2f,
            byteArrayOf(b),
            connector
        )
    }

    /**
     * Generates an image without touching the watch or the stored image; the callback gets only
     * the first result's file path.
     */
    fun generateAiImageByText(
        text: String,
        callback: (String) -> Unit,
        failCallback: (Int, String) -> Unit
    ) {
        ChatApiHelper.getInstance().generateImages(
            text, 1, "308",
            { callback(it[0].second) },
            failCallback,
        )
    }


    /**
     * Variant for callers with their own handlers. Progress is passed through unclamped,
     * progress-stream errors go to function, and a failed start is only logged.
     */
    private fun startOta(
        binFile: File,
        progress: (Int) -> Unit,
        function: (it: Throwable) -> Unit
    ) {
        val newDfuManager = connector.newDfuManager(true)
        newDfuManager.start(FcDfuManager.DfuType.DIAL, Uri.fromFile(binFile), 0)
            .subscribe({
            }, { e ->
                Timber.tag(TAG).w(e, "startOta error")
            })
        progressDisposable?.dispose()
        progressDisposable = newDfuManager.observerStateProgress()
            .subscribeOn(Schedulers.io())
            .subscribe({ stateProgress -> progress(stateProgress.progress) }, { e -> function(e) })
    }

    /**
     * Runs a chat request for the app. The fail handler is empty, so errors are discarded and only
     * the result callbacks can fire.
     */
    fun getAnswer(text: String, chatResult: (String) -> Unit, chatTTS: (String) -> Unit) {
        ChatApiHelper.getInstance().logDebug("getAnswer text == $text")
        ChatApiHelper.getInstance().getOverseasAnswer(text,
            chatResult,
            chatTTS
        ) { _, _ ->

        }
    }

    fun setAiCallback(callback: FcAiCallback) {
        Timber.tag(TAG).i("setAiCallback called")
        aiCallback = callback
    }

    fun removeAiCallback() {
        aiCallback = null
    }

    /**
     * Sends the ASR-result frame with a status byte for text produced outside the recording flow;
     * errors are only logged.
     */
    fun sendTextUseGenerateAigc(text: String, errorCode: FcAiErrorCode) {
        runCatching {
            sendAsrResultTextTitan(text, errorCode).subscribe(
                { },
                { e -> Timber.tag(TAG).w(e, "sendGenerateImageResult(0x00) error") }
            )
        }
    }


    /**
     * Called only by the 104 chat flow, after the answer has been sent to the watch.
     */
    fun setChatResult(chatResult: (String) -> Unit) {
        this.chatResultExecutor = chatResult
    }

    /**
     * Receives the TTS value that getOverseasAnswer passes in the 104 flow.
     */
    fun setChatTTs(chatTTS: (String) -> Unit) {
        this.chatTTSExecutor = chatTTS
    }


    /**
     * Sends text as the question, type 0x00, with the watch's max result size, falling back to
     * 1200 when settings report -1. Failures are swallowed.
     */
    fun sendChatQuestionToDevice(text: String) {
        val maxSize = connector.settingsFeature.getAiChatResultMaxSize()
        connector.settingsFeature.sendChatTextPacket(
            0x00, text, true, maxSize.takeIf { it != -1 }
                ?: 1200
        ).onErrorComplete().subscribe()
    }

    /**
     * Works like sendChatQuestionToDevice, but sends the text as answer type 0x01.
     */
    fun sendChatAnswerToDevice(text: String) {
        val maxSize = connector.settingsFeature.getAiChatResultMaxSize()
        connector.settingsFeature.sendChatTextPacket(
            0x01, text, true, maxSize.takeIf { it != -1 }
                ?: 1200
        ).onErrorComplete().subscribe()
    }

    /**
     * Reports an error to the watch in the frame each feature type uses. It first disposes the DFU
     * progress subscription, so the app stops receiving progress for a running OTA.
     */
    fun sendErrorMsgToDevice(type: FcAiErrorType, fcAiErrorCode: FcAiErrorCode, msg: String) {
        progressDisposable?.dispose()
        Timber.tag(TAG).i("sendErrorMsgToDevice type == $type, fcAiErrorCode == $fcAiErrorCode, msg == $msg")
        when (type) {
            FcAiErrorType.ERROR_TYPE_AI_CHAT -> {
                val maxSize = 128
                val msgBytes = msg.toByteArray(Charsets.UTF_8)
                var len = msgBytes.size.coerceAtMost(maxSize)
                // Chat errors keep at most 128 UTF-8 bytes, trimmed back to a character boundary.
                // Example: "timeout" with NO_NETWORK gives 12 bytes: 02 00 07, the seven text
                // bytes, then CC CC.
                while (len in 1 until msgBytes.size && (msgBytes[len].toInt() and 0xC0) == 0x80) len--
                val data = ByteArray(1 + 2 + len + 2)
                // index 0: errorSource 0x02 = no network, 0x03 = error
                data[0] = if (fcAiErrorCode == FcAiErrorCode.AI_ERROR_CODE_NO_NETWORK) 0x02 else 0x03
                // index 1-2: textLength (big-endian)
                data[1] = ((len shr 8) and 0xFF).toByte()
                data[2] = (len and 0xFF).toByte()
                // index 3 to 3+len-1: textContent
                System.arraycopy(msgBytes, 0, data, 3, len)
                // two trailing 0xcc bytes
                val cc_byte = 0xcc.toByte()
                data[3 + len + 0] = cc_byte
                data[3 + len + 1] = cc_byte

                // Uses 0x02/0xd2 instead of the 0x08 command used by the ASR and image frames.
                sendNoResponse(
                    connector,
                    FcProtocolPacket(
                        0x02.toByte(),
                        0xd2.toByte(),
                        data
                    )
                ).onErrorComplete().subscribe()
            }

            FcAiErrorType.ERROR_TYPE_AI_ASR -> {
                val msgBytes = msg.toByteArray(Charsets.UTF_8)
                var len = msgBytes.size.coerceAtMost(1200)
                // Builds the same frame and status byte as sendAsrResultTextTitan, but sends it
                // with sendNoResponse.
                while (len in 1 until msgBytes.size && (msgBytes[len].toInt() and 0xC0) == 0x80) len--
                val data = ByteArray(2 + len + 1)
                // index 0-1: textLength (big-endian)
                data[0] = ((len shr 8) and 0xFF).toByte()
                data[1] = (len and 0xFF).toByte()
                // index 2 to 1+len: text content
                System.arraycopy(msgBytes, 0, data, 2, len)
                // data[2 + len] will hold errCode
                data[2 + len] = (when (fcAiErrorCode) {
                    FcAiErrorCode.AI_ERROR_CODE_SUCCESS -> 0
                    FcAiErrorCode.AI_ERROR_CODE_NO_NETWORK -> 2
                    FcAiErrorCode.AI_ERROR_CODE_UNRECOGNIZED -> 3
                    else -> 1
                }).toByte()
                sendNoResponse(
                    connector,
                    FcProtocolPacket(
                        0x08.toByte(),
                        0x2c.toByte(),
                        data
                    )
                ).onErrorComplete().subscribe()
            }

            FcAiErrorType.ERROR_TYPE_AI_AIGC -> {
                // Only an error code whose numeric code is 2 maps to 0x01; any other maps to 0xFF.
                sendGenerateImageResult(
                    (if (fcAiErrorCode.code == 2) 0x01 else 0xFF).toByte()
                ).onErrorComplete().subscribe()
            }

            else -> {

            }
        }
    }

    /**
     * Recognizes an existing PCM file for the app without touching the recording buffers or the
     * watch.
     */
    fun asrByPcmFilePath(
        pcmPath: String,
        callback: (String) -> Unit,
        fail: (Int, String) -> Unit
    ) {
        ChatApiHelper.getInstance().recognizeAudioFile(
            pcmPath, false, callback, fail
        )
    }


    /**
     * Sets autoSendDevice, so it decides whether later results go to the watch or only to the app.
     * It returns this for chaining.
     */
    fun initAi(
        isAutoSendDevice: Boolean,
        initResult: (Boolean) -> Unit,
        errorCodeCallback: (Int) -> Unit
    ): SpeechAigcFeature {
        autoSendDevice = isAutoSendDevice
        // The connected device's address is the identifier given to ChatApiHelper.init.
        val deviceId = connector.connector.getDevice()?.address ?: ""
        ChatApiHelper.getInstance().init(
            context,
            deviceId,
            initResult,
            errorCodeCallback
        ) { }
        return this
    }

    /**
     * Must be called before any dial is built, because currentShape has no value until then.
     */
    fun setShape(shape: FcShape) {
        currentShape = shape
    }


    /**
     * 判断 bin 文件是否存在、可读、大小不为 0、扩展名为 .bin。
     * @param minSizeBytes 最小允许大小，默认 1 字节
     * @return true-有效；false-无效
     */
    fun File.isValidBin(minSizeBytes: Long = 1L): Boolean {
        // 1. 文件存在
        if (!exists()) {
            Timber.tag(TAG).w("bin 校验失败：文件不存在 -> %s", absolutePath)
            return false
        }

        // 2. 是文件（排除目录）
        if (!isFile) {
            Timber.tag(TAG).w("bin 校验失败：不是普通文件 -> %s", absolutePath)
            return false
        }

        // 3. 可读
        if (!canRead()) {
            Timber.tag(TAG).w("bin 校验失败：不可读 -> %s", absolutePath)
            return false
        }

        // 4. 大小不为 0（默认至少 1 字节）
        if (length() < minSizeBytes) {
            Timber.tag(TAG).w("bin 校验失败：文件大小为 %d 字节", length())
            return false
        }

        // 5. 扩展名以 .bin 结尾（大小写不敏感）
        if (!name.lowercase(Locale.US).endsWith(".bin") ||
            !name.substringAfterLast('.', "").equals("bin", ignoreCase = true)) {
            // Both conditions require a .bin suffix, ignoring case. "dial.BIN" passes, while files
            // named "bin" or "dial.bin.tmp" fail.
            Timber.tag(TAG).w("bin 校验失败：扩展名不是 .bin -> %s", name)
            return false
        }

        return true
    }
}
