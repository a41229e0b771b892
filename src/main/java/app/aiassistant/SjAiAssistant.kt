/*
 * Bridges a connected watch's AI assistant to the app: outgoing requests are packed into
 * URN-addressed payloads, and the watch's node replies and media packets arrive through
 * handleNodeData and gatherMediaData. Each request method stores its SingleEmitter in a field, and
 * handleNodeData completes it when the watch answers with the same command byte. Audio and image
 * packets are routed to PublishSubjects according to the media type byte and longChatMode. Split
 * images are rebuilt from first, middle and last packets. Missing chunks are requested again one
 * index at a time until the frame is complete.
 */
package app.aiassistant

import android.util.Log
import app.constants.CommandBuilder
import com.base.sdk.entity.apps.WmVideoFrameInfo
import com.base.sdk.port.app.AbAIAssistant
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.utils.BtUtils
import com.dornerex.sdk.utils.ByteUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds one pending emitter per request kind and one in-progress image, so requests and transfers
 * of the same kind are assumed not to overlap.
 */
class SjAiAssistant(val watch: SJUniWatch) : AbAIAssistant() {
    private val logTag = "a"

    /**
     * Collects image bytes across the packets of a split transfer; it is reset by the first packet
     * and again before any reassembly in index order.
     */
    private val frameBuffer = ByteArrayOutputStream()
    /**
     * Created by the first packet of a split image, filled by the last packet or by the final
     * retransmitted chunk, emitted as a clone, then set back to null.
     */
    private var pendingFrame: WmVideoFrameInfo? = null
    /**
     * Set from payload byte 0 of the first split audio packet and reused by the middle and last
     * packets, which carry no type of their own; 2 selects the no-storage audio stream.
     */
    private var mediaType = 0

    /**
     * Chunk indices found absent when the last image packet arrived; the head is requested and
     * removed each time, so an empty list means the frame can be assembled.
     */
    val missingIndices = mutableListOf<Int>()
    /**
     * One single-entry map per received image chunk, keyed by its divide index and kept in arrival
     * order; retransmitted chunks are inserted at the list position equal to their index.
     */
    val chunkMaps = mutableListOf<HashMap<Int, ByteArray>>()

    private var streaming = false
    /**
     * True between a long-chat start and a plain-assistant start from the watch; it sends plain
     * audio and split images to the long-chat streams.
     */
    private var longChatMode = false

    /**
     * These are PublishSubjects, so subscribers receive only events emitted after they subscribe.
     */
    private val assistantStateSubject = PublishSubject.create<Boolean>()
    private val videoFrameSubject = PublishSubject.create<WmVideoFrameInfo>()
    private val audioDataSubject = PublishSubject.create<ByteArray>()

    private val audioNoStorageSubject = PublishSubject.create<ByteArray>()

    override val observeAssistantState: Observable<Boolean> = assistantStateSubject

    override val observeAudioData: Observable<ByteArray> = audioDataSubject

    override val observeAudioDataOfNoStorageDevice: Observable<ByteArray> = audioNoStorageSubject


    private val longChatStateSubject = PublishSubject.create<Boolean>()

    private val longChatVideoSubject = PublishSubject.create<WmVideoFrameInfo>()
    private val longChatAudioSubject = PublishSubject.create<ByteArray>()
    private val longChatExitSubject = PublishSubject.create<Unit>()

    override val observeLongChatAssistantState: Observable<Boolean> =
        longChatStateSubject

    override val observeLongChatAudioData: Observable<ByteArray> = longChatAudioSubject

    override val observeLongChatExitState: Observable<Unit> = longChatExitSubject

    override val observeLongChatVideoFrame: Observable<WmVideoFrameInfo> =
        longChatVideoSubject

    override val observeVideoFrame: Observable<WmVideoFrameInfo> = videoFrameSubject

    /**
     * Forwards the state only while long-chat mode is on; at any other time the call has no effect
     * apart from the log line.
     */
    override fun triggerLongChatAssistantState(state: Boolean) {
        Log.i("ChatManager_AiManage",
            "triggerLongChatAssistantState longAiChat: $longChatMode, state:$state")
        // 触发长聊状态
        if (longChatMode) {
            longChatStateSubject.onNext(state)
        }
    }


    /**
     * Each of these is completed by handleNodeData when the watch's reply carries the matching
     * command byte, with true when the reply's first data byte is 0.
     */
    private var takePhotoEmitter: SingleEmitter<Boolean>? = null
    private var stopRecordingEmitter: SingleEmitter<Boolean>? = null
    private var ttsStartEmitter: SingleEmitter<Boolean>? = null
    private var ttsStopEmitter: SingleEmitter<Boolean>? = null
    /**
     * The URN is the four bytes 'C','1','0',command, and the watch's reply is matched in
     * handleNodeData by urn[1] == '1' and urn[3] == command.
     */
    private fun buildPayloadPackage(command: Byte, data: ByteArray) = PayloadPackage().apply {
        this.putData(
            CommandBuilder.packFourBytes('C'.code.toByte(), '1'.code.toByte(), '0'.code.toByte(), command), data
        )
    }

    /**
     * Any photo request still waiting is resolved with false before being replaced, so only the
     * newest request can receive the watch's answer.
     */
    override fun takePhotoAndSend(): Single<Boolean> {
        return Single.create { emitter ->
            takePhotoEmitter?.onSuccess(false)
            takePhotoEmitter = emitter
            watch.sendWriteNodeCmdList(buildPayloadPackage('3'.code.toByte(), ByteArray(0)))
        }
    }

    /**
     * Replaces any earlier pending stop request without resolving it.
     */
    override fun stopRecording(): Single<Boolean> {
        return Single.create { emitter ->
            stopRecordingEmitter = emitter
            watch.sendWriteNodeCmdList(buildPayloadPackage('4'.code.toByte(), ByteArray(0)))
        }
    }

    /**
     * Status 0 sends command '5' (TTS started) and status 1 sends command '6' (TTS stopped); each
     * has its own emitter, so start and stop replies resolve separately.
     */
    override fun notifyTtsPlayingStatus(status: Int): Single<Boolean> {
        return Single.create { emitter ->
            when (status) {
                0 -> {
                    ttsStartEmitter = emitter
                    watch.sendWriteNodeCmdList(
                        buildPayloadPackage(
                            '5'.code.toByte(), ByteArray(0)
                        )
                    )
                    Log.e("ChatManager_AiManage", "notifyTtsPlayingStatus start status : $status")
                }

                1 -> {
                    ttsStopEmitter = emitter
                    watch.sendWriteNodeCmdList(
                        buildPayloadPackage(
                            '6'.code.toByte(), ByteArray(0)
                        )
                    )
                    Log.e("ChatManager_AiManage", "notifyTtsPlayingStatus stop status: $status")

                }
            }
        }
    }

    private var wakeupSwitchEmitter: SingleEmitter<Boolean>? = null
    /**
     * Sent as an execute command rather than a write, with a one-byte argument: 1 enables the wake
     * word and 0 disables it.
     */
    override fun switchWakeupWord(enable: Boolean): Single<Boolean> {
        return Single.create { emitter ->
            wakeupSwitchEmitter = emitter
            watch.sendExecuteNodeCmdList(
                buildPayloadPackage(
                    '9'.code.toByte(), byteArrayOf(if (enable) {
                        1
                    } else {
                        0
                    })
                ), false
            )
        }
    }

    private var wakeupWordReadEmitter: SingleEmitter<Boolean>? = null
    /**
     * Carries no argument; the Single resolves from the first byte of the reply in the same way as
     * the other requests.
     */
    override fun readWakeupWordStatus(): Single<Boolean> {
        return Single.create { emitter ->
            wakeupWordReadEmitter = emitter
            watch.sendExecuteNodeCmdList(buildPayloadPackage('A'.code.toByte(), ByteArray(0)), false)
        }
    }

    private var aiIntentEmitter: SingleEmitter<Boolean>? = null
    /**
     * The intent byte is passed through unchanged as the single data byte of command 'B'.
     */
    override fun sendAiIntent2Device(intent: Byte): Single<Boolean> {
        return Single.create { emitter ->
            aiIntentEmitter = emitter
            watch.sendWriteNodeCmdList(
                buildPayloadPackage(
                    'B'.code.toByte(), byteArrayOf(intent)
                )
            )
        }
    }

    /**
     * Echoes the request's URN with a single result byte so the watch can match the
     * acknowledgement; the byte order has no effect on one byte.
     */
    private fun buildRespondPackage(code: Byte, urn: ByteArray): PayloadPackage {
        return PayloadPackage().apply {
            val buffer = ByteBuffer.allocate(1)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.put(code)
            buffer.flip()
            val bytes = buffer.array()
            this.putData(urn, bytes)
        }
    }

    /**
     * Selects a branch on urn[1] and urn[3]: '0' is the plain assistant (start/stop), and '1' is
     * long chat plus the replies to this class's requests. Each watch-initiated event is
     * acknowledged with code 0, while replies only complete their emitter.
     */
    fun handleNodeData(msgBean: NodeData) {
        when (msgBean.urn[1]) {
            '0'.code.toByte() -> {
                when (msgBean.urn[3]) {
                    '1'.code.toByte() -> {
                        // Starting the plain assistant leaves long-chat mode, so later audio and
                        // split images go to the plain streams.
                        longChatMode = false
                        watch.wmLog.logI(logTag, "start AI Assistant")
                        assistantStateSubject.onNext(true)
                        watch.sendRespondNodeCmd(buildRespondPackage(0x00, msgBean.urn), false)
                    }

                    '2'.code.toByte() -> {
                        watch.wmLog.logI(logTag, "Stop AI Assistant ${System.currentTimeMillis()}")
                        assistantStateSubject.onNext(false)
                        watch.sendRespondNodeCmd(buildRespondPackage(0x00, msgBean.urn), false)
                    }
                }
            }

            '1'.code.toByte() -> {
                when (msgBean.urn[3]) {
                    '1'.code.toByte() -> {
                        watch.wmLog.logI(logTag, "start long chat AI Assistant")
                        // Set before the start event is emitted, so a subscriber that reacts by
                        // calling triggerLongChatAssistantState already sees long-chat mode on.
                        longChatMode = true
                        longChatStateSubject.onNext(true)
                        watch.sendRespondNodeCmd(buildRespondPackage(0x00, msgBean.urn), false)
                    }

                    '2'.code.toByte() -> {
                        watch.wmLog.logI(
                            logTag, "Stop long chat AI Assistant ${System.currentTimeMillis()}"
                        )
                        longChatStateSubject.onNext(false)
                        watch.sendRespondNodeCmd(buildRespondPackage(0x00, msgBean.urn), false)
                    }

                    '3'.code.toByte() -> {
                        // Reads data[0] without a length check, so a reply must carry at least one
                        // data byte.
                        takePhotoEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    '4'.code.toByte() -> {
                        stopRecordingEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    '5'.code.toByte() -> {
                        ttsStartEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    '6'.code.toByte() -> {
                        ttsStopEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    '7'.code.toByte() -> {
                        //手表端关闭了长聊
                        longChatExitSubject.onNext(Unit)
                        // Raised when the watch ends long chat by itself; longChatMode is not
                        // cleared here and stays on until a plain-assistant start arrives.
                        watch.sendRespondNodeCmd(buildRespondPackage(0x00, msgBean.urn), false)
                    }

                    '9'.code.toByte() -> {
                        wakeupSwitchEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    'A'.code.toByte() -> {
                        wakeupWordReadEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }

                    'B'.code.toByte() -> {
                        aiIntentEmitter?.onSuccess(if (msgBean.data[0] == 0.toByte()) {
                            true
                        } else {
                            false
                        })
                    }
                }
            }
        }
    }

    /**
     * Builds an int from four bytes at offset, least significant first; for example bytes 10 27 00
     * 00 give 0x2710 = 10000.
     */
    private fun readLittleEndianInt(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8) or ((data[offset + 2].toInt() and 0xFF) shl 16) or ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun toHexString(byteArray: ByteArray) =
        byteArray.joinToString(separator = "") { "%02x".format(it) }

    /**
     * divideType 0 is a single packet, 1 the first, 2 a middle and 3 the last of a split transfer;
     * cmd 2 is audio, 1 is image, and 4 (single packets only) is a retransmitted image chunk.
     */
    @Throws(IOException::class, CloneNotSupportedException::class)
    fun gatherMediaData(msgBean: MsgBean, cmd: Short) {
        watch.wmLog.logI(logTag, "gatherMediaData msgBean.divideType:$msgBean.divideType, cmdId:$cmd")
        when (msgBean.divideType) {
            0.toByte() -> { // 单包
                val frame = WmVideoFrameInfo()
                // Byte 0 of a single packet is its media type, and it is stripped before the data
                // is emitted.
                val mID = msgBean.payload[0]
                if (cmd == 2.toShort()) { // 语音
                    watch.wmLog.logE("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  head:${msgBean.cmdOrder} type = ${mID}")
                    when (mID) {
                        // Type 2 audio goes to the no-storage stream whatever the long-chat mode;
                        // other types follow longChatMode.
                        2.toByte() -> audioNoStorageSubject.onNext(msgBean.payload.copyOfRange(1,
                            msgBean.payload.size))

                        else -> {
                            if (longChatMode) {
                                longChatAudioSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            } else {
                                audioDataSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            }
                        }
                    }
                    return
                } else if (cmd == 1.toShort()) { // 图片
                    frame.apply {
                        // Image type 0 maps to frame type 9, type 2 to 8, and anything else to 2;
                        // frame type 8 later selects the long-chat stream during reassembly.
                        frameType = when (mID.toInt()) {
                            0 -> 9
                            2 -> 8
                            else -> 2
                        }
                        // The image payload layout is byte 0 type, bytes 1–4 little-endian length,
                        // then frame data from byte 5.
                        frameLen = readLittleEndianInt(msgBean.payload, 1)
                        frameData = msgBean.payload.copyOfRange(5, msgBean.payload.size)
                    }
                    // A single-packet image is routed only by its type byte; unlike reassembled
                    // frames, longChatMode is not consulted here.
                    when (mID) {
                        2.toByte() -> {
                            longChatVideoSubject.onNext(frame)
                        }

                        else -> {
                            videoFrameSubject.onNext(frame)
                        }
                    }
                    watch.wmLog.logE("时间测试",
                        "图片接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}  head:${msgBean.cmdOrder}")
                    watch.wmLog.logI(logTag,
                        "frame len:${frame.frameLen}, width:320, height:240")
                    // Acknowledges a completed image to the watch with a short frame carrying code
                    // 1.
                    watch.sendSyncSafeMsg(buildShortFrame(0x01.toByte()))
                } else if (cmd == 4.toShort()) { // 同步丢包
                    // A retransmitted chunk carries its index in the first four bytes, converted
                    // by ByteUtil.bytesToInt, and the chunk data after them.
                    val temp = ByteArray(4)
                    System.arraycopy(msgBean.payload, 0, temp, 0, 4)
                    val index = ByteUtil.bytesToInt(temp)
                    Log.e("时间测试",
                        "图片接收失败：${System.currentTimeMillis()}  idx:$index ")
                    // An index equal to chunkMaps.size is accepted and appends; anything past the
                    // end is rejected before insertion would throw.
                    if (index < 0 || index > chunkMaps.size) {
                        watch.wmLog.logE(logTag, "invalid chunk index:$index, chunks:${chunkMaps.size}")
                        return
                    }
                    val map = HashMap<Int, ByteArray>()
                    map[index] = msgBean.payload.copyOfRange(4, msgBean.payload.size)
                    // A duplicate is skipped only when the map already at that list position holds
                    // the same index.
                    if (index < chunkMaps.size && chunkMaps[index].containsKey(index)) {
                        return
                    }
                    // Inserts rather than replaces, shifting later entries right. For example,
                    // with chunks 0,1,3 stored and 2 missing, inserting at 2 gives the order
                    // 0,1,2,3.
                    chunkMaps.add(index, map)
                    watch.wmLog.logE("丢包$index" + "_", toHexString(map[index]!!))
                    // While more indices are missing, the next one is requested and the frame
                    // waits; the last retransmission triggers reassembly.
                    if (missingIndices.size > 0) {
                        watch.sendNoTimeOutMsg(buildIndexFrame(missingIndices[0]))
                        missingIndices.removeAt(0)
                    } else {
                        frameBuffer.reset()
                        var id = 0
                        // Reads key id from the map at list position id, so this relies on every
                        // chunk sitting at the position equal to its index.
                        for (data in chunkMaps) {
                            val dataChunk = data[id]
                            frameBuffer.write(dataChunk!!)
                            id++
                        }
                        pendingFrame?.frameData = frameBuffer.toByteArray()
                        // A frame of type 8, or any frame while in long chat, goes to the
                        // long-chat stream; a clone is emitted because pendingFrame is cleared
                        // right after.
                        if (pendingFrame!!.frameType == 8 || longChatMode) {
                            longChatVideoSubject.onNext(pendingFrame!!.clone())
                        } else {
                            videoFrameSubject.onNext(pendingFrame!!.clone())
                        }

                        pendingFrame = null
                    }
                }
            }

            // The first packet of a split transfer starts a fresh image: the buffer and chunk list
            // are cleared, and the 5-byte header is stripped from this chunk only.
            1.toByte() -> { // 分包
                if (cmd == 2.toShort()) {
                    // Kept for the rest of this audio transfer, because the middle and last
                    // packets are routed by this value.
                    mediaType = msgBean.payload[0].toInt()
                    watch.wmLog.logE("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}     head:${msgBean.head}")
                    Log.e("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex} mediaType:$mediaType")
                    when (mediaType) {
                        2 -> {
                            audioNoStorageSubject.onNext(msgBean.payload.copyOfRange(1,
                                msgBean.payload.size))
                        }

                        else -> {
                            if (longChatMode) {
                                longChatAudioSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            } else {
                                audioDataSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            }
                        }
                    }
                } else if (cmd == 1.toShort()) { // 图片
                    pendingFrame = WmVideoFrameInfo()
                    val type = when (msgBean.payload[0].toInt()) {
                        0 -> 9
                        2 -> 8
                        else -> 2
                    }
                    pendingFrame?.apply {
                        frameType = type
                    }
                    pendingFrame?.apply {
                        frameLen = readLittleEndianInt(msgBean.payload, 1)
                    }
                    watch.wmLog.logI(logTag,
                        "frame len:${pendingFrame?.frameLen}, width:320, height:240, mediaType:$mediaType   ")
                    watch.wmLog.logE("时间测试",
                        "图片接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}")
                    Log.e("时间测试",
                        "图片接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}")

                    frameBuffer.reset()
                    frameBuffer.write(msgBean.payload.copyOfRange(5, msgBean.payload.size))
                    chunkMaps.clear()

                    val map = HashMap<Int, ByteArray>()
                    // Stored under the packet's own divide index, so the missing-chunk scan can
                    // find it by key.
                    map[msgBean.divideIndex] = msgBean.payload.copyOfRange(5, msgBean.payload.size)
                    chunkMaps.add(map)
                }
            }

            // Middle packets strip the type byte for audio, but for images the whole payload is
            // chunk data, since only the first packet has a header.
            2.toByte() -> { // 中间包
                if (cmd == 2.toShort()) {
                    watch.wmLog.logE("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}   head:${msgBean.head}")
                    Log.e("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}   head:${msgBean.head}")
                    when (mediaType) {
                        2 -> {
                            audioNoStorageSubject.onNext(msgBean.payload.copyOfRange(1,
                                msgBean.payload.size))
                        }

                        else -> {
                            if (longChatMode) {
                                longChatAudioSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            } else {
                                audioDataSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            }
                        }
                    }
                } else if (cmd == 1.toShort()) {
                    watch.wmLog.logE("时间测试",
                        "图片接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}    head:${msgBean.head}")
                    Log.e("时间测试",
                        "图片接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}")
                    watch.wmLog.logE("丢包${msgBean.divideIndex}", toHexString(msgBean.payload))
                    // Written in arrival order; this buffer is used as is only when the final
                    // count shows no gaps.
                    frameBuffer.write(msgBean.payload)
                    val map = HashMap<Int, ByteArray>()
                    map[msgBean.divideIndex] = msgBean.payload
                    chunkMaps.add(map)
                }
            }

            // The last packet finishes audio like a middle packet. For images it checks
            // completeness, requests any missing chunks, then acknowledges and emits the frame.
            3.toByte() -> { // 末尾包
                watch.wmLog.logE(logTag, "receive last package:$mediaType")
                if (cmd == 2.toShort()) {
                    watch.wmLog.logE("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}   head:${msgBean.head}")
                    Log.e("时间测试",
                        "音频接收过程：${System.currentTimeMillis()}  cmdIdx:${msgBean.divideIndex}    head:${msgBean.head}")
                    when (mediaType) {
                        2 -> {
                            audioNoStorageSubject.onNext(msgBean.payload.copyOfRange(1,
                                msgBean.payload.size))
                        }

                        else -> {
                            if (longChatMode) {
                                longChatAudioSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            } else {
                                audioDataSubject.onNext(msgBean.payload.copyOfRange(1,
                                    msgBean.payload.size))
                            }
                        }
                    }
                } else if (cmd == 1.toShort()) {
                    frameBuffer.write(msgBean.payload)
                    val map = HashMap<Int, ByteArray>()
                    map[msgBean.divideIndex] = msgBean.payload
                    chunkMaps.add(map)
                    // With N = divideIndex + 1 chunks expected, a list of exactly N entries skips
                    // the gap scan. For example, receiving 0,1,3 gives a size of 3 against a last
                    // index of 3, so indices 0–3 are scanned and [2] is found missing.
                    if (msgBean.divideIndex != (chunkMaps.size - 1)) {
                        missingIndices.clear()
                        for (i in 0 until msgBean.divideIndex + 1) {
                            var found = false
                            for (data in chunkMaps) {
                                if (data.containsKey(i)) {
                                    found = true
                                    break
                                }
                            }
                            if (!found) {
                                missingIndices.add(i)
                            }
                        }
                        // Only the first missing index is requested now; each retransmitted chunk
                        // handled by the cmd 4 branch requests the next one.
                        if (missingIndices.isNotEmpty()) {
                            watch.wmLog.logE("时间测试",
                                "图片接收失败：${System.currentTimeMillis()}     ${missingIndices.size}  ${missingIndices[0]}")
                            watch.sendNoTimeOutMsg(buildIndexFrame(missingIndices[0]))
                            missingIndices.removeAt(0)
                            return
                        }
                        // With nothing missing, the buffer is rebuilt in index order by looking up
                        // each index across all maps, so out-of-order entries still assemble
                        // correctly.
                        frameBuffer.reset()
                        for (i in 0 until msgBean.divideIndex + 1) {
                            frameBuffer.write(chunkMaps.first { it.containsKey(i) }[i]!!)
                        }
                    }
                    watch.wmLog.logE("时间测试",
                        "图片接收尾包：${System.currentTimeMillis()}   cmdIdx:${msgBean.divideIndex}   head:${msgBean.head}")
                    Log.e("时间测试",
                        "图片接收尾包：${System.currentTimeMillis()}   cmdIdx:${msgBean.divideIndex}   head:${msgBean.head}")
                    // The acknowledgement is sent before the frame is emitted; pendingFrame must
                    // have been created by a first packet, or the !! below throws.
                    watch.sendSyncSafeMsg(buildShortFrame(0x01.toByte()))
                    pendingFrame?.apply {
                        frameData = frameBuffer.toByteArray()
                    }
                    if (pendingFrame!!.frameType == 8 || longChatMode) {
                        longChatVideoSubject.onNext(pendingFrame!!.clone())
                    } else {
                        videoFrameSubject.onNext(pendingFrame!!.clone())
                    }

                    pendingFrame = null
                }
            }
        }
    }

    /**
     * Asks the watch to resend one image chunk: the index is four little-endian bytes (2 becomes
     * 02 00 00 00), CRC-checked with initial value 65535 and sent under 0x1F/0x03.
     */
    private fun buildIndexFrame(index: Int): ByteArray {
        val buffer = ByteBuffer.allocate(4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(index)
        val data = buffer.array()
        val packet = CommandBuilder.buildPacket(0x1F, 0x03, 0, 0, 0, BtUtils.getCrc(65535,
            data,
            data.size),
            data, false)
        return packet
    }

    /**
     * Wraps a single status byte with the same CRC scheme under 0x1F/0x09; this class uses it only
     * with code 1 to acknowledge a received image.
     */
    private fun buildShortFrame(code: Byte): ByteArray {
        val data = ByteArray(1)
        data[0] = code
        val packet = CommandBuilder.buildPacket(0x1F, 0x09, 0, 0, 0, BtUtils.getCrc(65535,
            data,
            data.size), data, false)
        return packet
    }
}
