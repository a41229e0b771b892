/*
 * Bridges a watch's video preview, shooting, audio and picture controls to RxJava. Each request
 * wraps a node command in a Single. On subscribe, that Single stores its emitter in a field and
 * sends a payload from one of the builders. dispatchNodeData later routes the device's reply by
 * its urn bytes, either to that stored emitter or, for reports the device starts itself, to a
 * PublishSubject exposed through the observe properties. handleFrameMessage separately assembles
 * preview frames from whole or split messages, checks them against the length in the first
 * message, acknowledges the outcome and publishes complete frames on observeVideoFrame.
 */
package app.aiassistant

import app.constants.CommandBuilder
import com.base.sdk.entity.apps.WmVideoFrameInfo
import com.base.sdk.port.app.AbVideoPreview
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.uparser.model.JpgHeader
import com.dornerex.sdk.utils.BtUtils
import com.dornerex.sdk.utils.UParseUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VideoPreviewController(val watch: SJUniWatch) : AbVideoPreview() {

    /**
     * These subjects carry values the device pushes on its own; a PublishSubject replays nothing,
     * so a subscriber sees only values published after it subscribes.
     */
    private val previewStateSubject = PublishSubject.create<Int>()
    private val videoFrameSubject = PublishSubject.create<WmVideoFrameInfo>()
    private val shootStateSubject = PublishSubject.create<Int>()
    private val audioStateSubject = PublishSubject.create<Int>()
    private val pictureSubject = PublishSubject.create<Int>()
    private val frameBuffer = ByteArrayOutputStream()
    /**
     * Each emitter holds the Single of the latest request of its kind; a newer request overwrites
     * it, and none is cleared after success, so a repeated reply reaches an already completed
     * emitter, which RxJava ignores.
     */
    private var videoPreviewEmitter: SingleEmitter<Int>? = null
    private var previewStateEmitter: SingleEmitter<Boolean>? = null
    private var shootEmitter: SingleEmitter<Int>? = null
    private var shootStateEmitter: SingleEmitter<Boolean>? = null
    private var pictureEmitter: SingleEmitter<Int>? = null
    private var audioEmitter: SingleEmitter<Int>? = null
    private var audioStateEmitter: SingleEmitter<Boolean>? = null
    /**
     * The frame being assembled from split messages; it is null between frames and after any
     * rejection, which makes appendFragment ignore incoming fragments.
     */
    private var currentFrameInfo: WmVideoFrameInfo? = null
    private var previewOn: Boolean = false
    private val logTag = "r"
    /**
     * Bytes before the frame data in a single or first message: one quality byte, then a four-byte
     * little-endian frame length.
     */
    private val frameHeaderSize = 5

    override val observeVideoPreviewState: Observable<Int>
        get() = previewStateSubject
    override val observeVideoFrame: Observable<WmVideoFrameInfo>
        get() = videoFrameSubject
    override val observeVideoPreviewShootState: Observable<Int>
        get() = shootStateSubject
    override val observeAudioState: Observable<Int>
        get() = audioStateSubject
    override val observeCameraState: Observable<Int>
        get() = pictureSubject

    /**
     * true is answered with data byte 0 and false with data byte 1, both through
     * buildPreviewRespondPayload.
     */
    override fun respondDevicePreview(data: Boolean) {
        if (data) {
            watch.sendRespondNodeCmd(buildPreviewRespondPayload(0), false)
        } else {
            watch.sendRespondNodeCmd(buildPreviewRespondPayload(1), false)
        }
    }

    override fun toggleAudio(data: Boolean): Single<Int> {
        // Single.create runs this block once per subscription, so the command is sent only on
        // subscribe and again on each resubscribe; the reply comes through dispatchNodeData and
        // onAudioToggleResult.
        return Single.create {
            audioEmitter = it
            watch.wmLog.logE(logTag, "App 发起102A audio 事件:" + if (data) "打开" else "关闭")
            watch.sendExecuteNodeCmdList(buildAudioTogglePayload(if (data) 1.toByte() else 0.toByte()), false)
        }
    }

    override fun toggleVideoPreview(data: Boolean): Single<Int> {
        return Single.create {
            videoPreviewEmitter = it
            // stopVideoPreview sits in the else branch of the log text, so it runs only when
            // closing, before the command is sent.
            watch.wmLog.logE(logTag, "App 发起5710 video preview 事件:" + if (data) "打开" else {
                stopVideoPreview()
                "关闭"
            })
            previewOn = data
            watch.sendExecuteNodeCmdList(
                buildVideoPreviewStatePayload(if (data) 1.toByte() else 0.toByte()),
                false
            )
        }
    }

    /**
     * Completed by dispatchNodeData when urn[2] is 0x42 and urn[3] is 0x30, with the device's raw
     * data byte.
     */
    override fun toggleVideoPreviewPicture(): Single<Int> {
        return Single.create {
            pictureEmitter = it
            watch.wmLog.logE(logTag, "App 发起102A video preview picture 事件")
            watch.sendExecuteNodeCmdList(buildPicturePreviewQuery())
        }
    }

    override fun toggleVideoPreviewShoot(data: Boolean): Single<Int> {
        return Single.create {
            shootEmitter = it
            watch.wmLog.logE(logTag, "App 发起102A video preview shoot 事件:" + if (data) "打开" else "关闭")
            watch.sendExecuteNodeCmdList(
                buildVideoPreviewShootPayload(if (data) 1.toByte() else 0.toByte()),
                false
            )
        }
    }

    /**
     * A getter, so each read builds a new Single; dispatchNodeData completes it on urn[2] 0x31
     * with urn[3] 0x31, giving true when the reply byte is 0.
     */
    override val videoPreviewState: Single<Boolean> get() {
        return Single.create {
            previewStateEmitter = it
            watch.wmLog.logE(logTag, "device video preview state 事件")
            watch.sendExecuteNodeCmdList(buildVideoPreviewStateQuery(), false)
        }
    }

    /**
     * Completed on urn[2] 0x41, giving true only when the reply byte is 1.
     */
    override val videoPreviewShootState: Single<Boolean> get() {
        return Single.create {
            shootStateEmitter = it
            watch.wmLog.logE(logTag, "App get video preview 事件")
            watch.sendExecuteNodeCmdList(buildVideoPreviewShootQuery(), false)
        }
    }

    /**
     * Completed on urn[2] 0x37, giving true only when the reply byte is 1.
     */
    override val audioState: Single<Boolean> get() {
        return Single.create {
            audioStateEmitter = it
            watch.wmLog.logE(logTag, "App get video preview 事件")
            watch.sendExecuteNodeCmdList(buildAudioStateQuery(), false)
        }
    }

    fun stopVideoPreview() {
    }

    /**
     * Nothing is put, so array() returns the whole one-byte backing array, a single zero byte;
     * flip and byte order do not change what array() returns.
     */
    fun buildAudioStateQuery() = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x37, 0x30), data)
    }

    fun buildVideoPreviewShootQuery() = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x41, 0x30), data)
    }

    fun buildVideoPreviewStateQuery() = PayloadPackage().apply {
        // A zero-length buffer yields an empty data array, so this query carries only its urn.
        val data = ByteBuffer.allocate(0).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x31, 0x31), data)
    }

    /**
     * isOpen is the only data byte; the toggle methods pass 1 to open and 0 to close.
     */
    fun buildAudioTogglePayload(isOpen: Byte) = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put(isOpen)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x35, 0x30), data)
    }

    fun buildVideoPreviewShootPayload(isOpen: Byte) = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put(isOpen)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x38, 0x30), data)
    }

    fun buildPicturePreviewQuery() = PayloadPackage().apply {
        val data = ByteBuffer.allocate(0).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x42, 0x30), data)
    }

    fun buildVideoPreviewStatePayload(isOpen: Byte) = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put(isOpen)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x32, 0x30), data)
    }

    /**
     * The CRC covers just the one status byte, starting from 0xffff, and is packed with that
     * payload; handleFrameMessage sends status 1 for an accepted frame and 0 for a rejected one.
     */
    fun buildAck(statusCode: Byte): ByteArray {
        val payload = byteArrayOf(statusCode)
        val length = 1
        val crc = BtUtils.getCrc(0xffff, payload, length)
        return CommandBuilder.buildPacket(0x1e, 2, 0, 0, 0, crc, payload, false)
    }

    @Throws(IOException::class, CloneNotSupportedException::class)
    fun handleFrameMessage(msg: MsgBean) {
        // Width and height fall back to 320 by 240 when the basic info is absent; in this method
        // they feed only the JPEG header and the log.
        val width = watch.mBasicInfo?.preview_width ?: 320
        val height = watch.mBasicInfo?.preview_height ?: 240
        // divideType selects the framing: 0 is a whole frame in one message, 1 the first fragment,
        // 2 a middle fragment and 3 the last fragment.
        when (msg.divideType) {
            0x00.toByte() -> {
                // A payload shorter than the header cannot hold the length, so it is answered with
                // status 0 and dropped.
                if (msg.payload.size < frameHeaderSize) {
                    watch.wmLog.logE(logTag, "frame payload size:${msg.payload.size}")
                    watch.sendSyncSafeMsg(buildAck(0.toByte()))
                    return
                }
                val frameInfo = WmVideoFrameInfo()
                buildJpgHeader(width, height, msg.payload[0].toInt())
                frameInfo.frameType = 9
                // For example, payload bytes 0x50, 0xE8, 0x03, 0x00, 0x00 followed by data give
                // quality 0x50 and frameLen 1000; the data is everything after byte 4, and its
                // size is not compared with frameLen in this branch.
                frameInfo.frameLen = msg.payload.readLittleEndianInt(1)
                frameInfo.frameData = msg.payload.copyOfRange(5, msg.payload.size)
                watch.wmLog.logE(logTag, "不分包 frame len:${frameInfo.frameLen}, width:$width, height:$height")
                // The ack goes out before the frame is published to subscribers.
                watch.sendSyncSafeMsg(buildAck(1.toByte()))
                videoFrameSubject.onNext(frameInfo)
            }
            0x01.toByte() -> {
                // A short start or a negative length clears any frame in progress, so
                // appendFragment discards later fragments until the next valid start; no ack is
                // sent here.
                if (msg.payload.size < frameHeaderSize || msg.payload.readLittleEndianInt(1) < 0) {
                    watch.wmLog.logE(logTag, "frame start payload size:${msg.payload.size}")
                    currentFrameInfo = null
                    frameBuffer.reset()
                    return
                }
                // A new start replaces any unfinished frame and empties the buffer, so data from a
                // frame whose last fragment was lost does not carry into this one.
                currentFrameInfo = WmVideoFrameInfo()
                buildJpgHeader(width, height, msg.payload[0].toInt())
                currentFrameInfo?.frameType = 9
                currentFrameInfo?.frameLen = msg.payload.readLittleEndianInt(1)
                frameBuffer.reset()
                // Only the bytes after the header are buffered, as in the single-message case.
                frameBuffer.write(msg.payload, frameHeaderSize, msg.payload.size - frameHeaderSize)
            }
            0x02.toByte() -> {
                // Middle fragments are only buffered; this method sends no ack for them.
                appendFragment(msg.payload)
            }
            0x03.toByte() -> {
                appendFragment(msg.payload)
                // currentFrameInfo is null when the start fragment was missing or rejected, or the
                // data overflowed. That, or a buffered size other than frameLen, answers the last
                // fragment with status 0 and emits nothing.
                if (currentFrameInfo == null || frameBuffer.size() != currentFrameInfo?.frameLen) {
                    watch.wmLog.logE(logTag, "currentFrameInfo == null || currentFrameInfo?.frameLen==${currentFrameInfo?.frameLen} cachedFrameData.size()=${frameBuffer.size()}")
                    watch.sendNoTimeOutMsg(buildAck(0.toByte()))
                    currentFrameInfo = null
                } else {
                    watch.sendNoTimeOutMsg(buildAck(1.toByte()))
                    currentFrameInfo?.frameData = frameBuffer.toByteArray()
                    // currentFrameInfo is reset right after, so subscribers receive the clone and
                    // the next frame starts with no frame in progress.
                    videoFrameSubject.onNext(currentFrameInfo!!.clone())
                    currentFrameInfo = null
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun appendFragment(fragment: ByteArray) {
        // A fragment that arrives with no frame in progress is ignored.
        val frameLen = currentFrameInfo?.frameLen ?: return
        // The buffer holds only frame data, so the bound is frameLen. For example, frameLen 1000
        // allows at most 1000 buffered bytes. Long math keeps a length near Int.MAX_VALUE from
        // overflowing. Exceeding the bound drops the whole frame.
        if (frameBuffer.size().toLong() + fragment.size > frameLen.toLong()) {
            watch.wmLog.logE(logTag, "frame data exceeds frame len:$frameLen")
            currentFrameInfo = null
            frameBuffer.reset()
            return
        }
        frameBuffer.write(fragment)
    }

    /**
     * Reads four bytes from offset, least significant first: E8 03 00 00 gives 1000, and a top
     * byte of 0x80 or more gives a negative Int, which the start case rejects. Callers check that
     * the payload holds the five-byte header before calling with offset 1.
     */
    fun ByteArray.readLittleEndianInt(offset: Int): Int {
        return (this[offset + 3].toInt() and 0xFF shl 24) or
                (this[offset + 2].toInt() and 0xFF shl 16) or
                (this[offset + 1].toInt() and 0xFF shl 8) or
                (this[offset].toInt() and 0xFF)
    }

    /**
     * Fills a JpgHeader with quality and size, lets UParseUtil generate the bytes and returns them
     * from header.header.
     */
    fun buildJpgHeader(width: Int, height: Int, quality: Int): ByteArray {
        val header = JpgHeader()
        header.quality = quality
        header.width = width
        header.height = height
        UParseUtil.getInstance().generateJpgHeader(header)
        return header.header
    }

    fun dispatchNodeData(nodeData: NodeData) {
        // Both guards protect the fixed indexes below, urn[2], urn[3] and data[0]; anything
        // shorter is dropped without a log.
        if (nodeData.urn.size < 4 || nodeData.data.isEmpty()) return
        // urn[2] selects the feature. Replies to app requests complete a stored emitter, while
        // reports the device starts itself go to a subject.
        when (nodeData.urn[2]) {
            0x35.toByte() -> {
                watch.wmLog.logE(logTag, "app audio open：" + nodeData.data[0].toInt())
                onAudioToggleResult(nodeData.data[0].toInt())
            }
            0x36.toByte() -> {
                watch.wmLog.logE(logTag, "device audio state：" + nodeData.data[0].toInt())
                audioStateSubject.onNext(nodeData.data[0].toInt())
            }
            0x37.toByte() -> {
                watch.wmLog.logE(logTag, "app get audio state：" + nodeData.data[0].toInt())
                audioStateEmitter?.onSuccess(nodeData.data[0] == 1.toByte())
            }
            0x38.toByte() -> {
                watch.wmLog.logE(logTag, "app video preview shoot open：" + nodeData.data[0].toInt())
                onVideoPreviewShootResult(nodeData.data[0].toInt())
            }
            0x39.toByte() -> {
                watch.wmLog.logE(logTag, "device video preview shoot state：" + nodeData.data[0].toInt())
                shootStateSubject.onNext(nodeData.data[0].toInt())
            }
            0x41.toByte() -> {
                watch.wmLog.logE(logTag, "app get video preview shoot state：" + nodeData.data[0].toInt())
                shootStateEmitter?.onSuccess(nodeData.data[0] == 1.toByte())
            }
            0x42.toByte() -> {
                // Under 0x42, urn[3] 0x30 answers toggleVideoPreviewPicture, and 0x31 is published
                // on observeCameraState.
                when (nodeData.urn[3]) {
                    0x30.toByte() -> {
                        watch.wmLog.logE(logTag, "app video preview picture openA：    ${nodeData.urn[3].toInt()} / ${nodeData.data[0].toInt()}")
                        pictureEmitter?.onSuccess(nodeData.data[0].toInt())
                    }
                    0x31.toByte() -> {
                        watch.wmLog.logE(logTag, "app video preview picture openB：    ${nodeData.data[0].toInt()}")
                        pictureSubject?.onNext(nodeData.data[0].toInt())
                    }
                    else -> return
                }
            }
            // Under 0x31, urn[3] 0x30 is a pushed preview state and 0x31 answers the
            // videoPreviewState query.
            0x31.toByte() -> {
                when (nodeData.urn[3]) {
                    0x30.toByte() -> {
                        watch.wmLog.logE(logTag, "device video preview state 0 ：" + nodeData.data[0].toInt())
                        previewStateSubject.onNext(nodeData.data[0].toInt())
                    }
                    0x31.toByte() -> {
                        watch.wmLog.logE(logTag, "device video preview state 1 ：" + nodeData.data[0].toInt())
                        previewStateEmitter?.onSuccess(nodeData.data[0] == 0.toByte())
                    }
                    else -> return
                }
            }
            // Completes toggleVideoPreview with the device's raw result code.
            0x32.toByte() -> {
                watch.wmLog.logE(logTag, "device video preview open：" + nodeData.data[0].toInt())
                onVideoPreviewOpenResult(nodeData.data[0].toInt())
            }
            else -> return
        }
    }

    /**
     * A null emitter means no shoot toggle was requested, and the result is dropped.
     */
    fun onVideoPreviewShootResult(result: Int) {
        shootEmitter?.onSuccess(result)
    }

    fun onVideoPreviewOpenResult(result: Int) {
        watch.wmLog.logE(logTag, "app video preview open：$result")
        videoPreviewEmitter?.onSuccess(result)
    }

    /**
     * respondDevicePreview passes 0 when given true and 1 when given false; the byte is the only
     * data.
     */
    fun buildPreviewRespondPayload(result: Byte) = PayloadPackage().apply {
        val data = ByteBuffer.allocate(1).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put(result)
            flip()
        }.array()
        putData(CommandBuilder.packFourBytes(0x35, 0x37, 0x31, 0x30), data)
    }

    /**
     * Delivers the raw result byte of an audio toggle; without a pending request the result is
     * dropped.
     */
    fun onAudioToggleResult(result: Int) {
        audioEmitter?.onSuccess(result)
    }
}
