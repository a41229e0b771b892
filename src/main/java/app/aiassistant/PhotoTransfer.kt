/*
 * Runs photo transfer with a device. Each letDevice* call builds a command package with a
 * four-byte URN, sends it through sjUniWatch and keeps its Single emitter in a field. The matching
 * on*Result handler or onUrnTimeOut later completes or fails that emitter. gatherMediaData
 * rebuilds image frames from incoming messages. A first packet opens pendingFrame and resets
 * frameBuffer and packetMaps, middle packets append to them, and the last packet checks for gaps,
 * requests resends through missingIndices, and publishes the finished frame on frameSubject.
 * Resent packets arrive as single packets with cmdId 0x04, and the frame is emitted once
 * missingIndices is empty. All of this is shared mutable state, so the messages of one frame must
 * be fed in order before the next first packet arrives.
 */
package app.aiassistant

import android.util.Log
import app.constants.CommandBuilder
import app.util.ByteHelper
import com.base.sdk.entity.apps.WmVideoFrameInfo
import com.base.sdk.exception.WmTimeOutException
import com.base.sdk.port.app.AbPhotoLibrary
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.utils.BtUtils
import com.dornerex.sdk.utils.ByteUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * Each pending request type keeps only its latest emitter. Calling the same letDevice* method
 * again before the reply replaces the field, and the reply then completes only the newer Single.
 */
class PhotoTransfer(val sjUniWatch: SJUniWatch) : AbPhotoLibrary() {
    private var endSendEmitter: SingleEmitter<Int>? = null
    private var elementCountEmitter: SingleEmitter<Int>? = null
    private var sendElementEmitter: SingleEmitter<Int>? = null
    private var delPhotoEmitter: SingleEmitter<Int>? = null
    private var sendNamesEmitter: SingleEmitter<Int>? = null
    /**
     * Set only when takePhotoCountObservable is subscribed. Until then it is null, and
     * onTakePhotoCountResult drops its values. A later subscription overwrites it.
     */
    var takePhotoCountEmitter: ObservableEmitter<Int>? = null
    private var pendingFrame: WmVideoFrameInfo? = null
    private var mediaType: Int = 0
    /**
     * Counts divideType 2 messages since the last empty command was sent. It is reset to 0 after
     * each send.
     */
    private var emptyCommandCount: Int = 0
    /**
     * Receives hang-up statuses from onPhoneHangUp as ints.
     */
    private val hangUpSubject: PublishSubject<Int> = PublishSubject.create()
    private val logTag: String = "n"

    /**
     * A PublishSubject, so a subscriber sees only frames emitted after it subscribed.
     */
    private val frameSubject: PublishSubject<WmVideoFrameInfo> = PublishSubject.create();

    private val frameObservable: Observable<WmVideoFrameInfo> = frameSubject
    /**
     * Packet indices still to be requested from the device. The head is sent first and removed
     * right after sending, so only one resend request is outstanding at a time.
     */
    val missingIndices: MutableList<Int> = mutableListOf()
    /**
     * One single-entry map per received packet, keyed by divideIndex. The resend branch rebuilds
     * the frame by reading key i at list position i, so after resends position i must hold packet
     * i.
     */
    val packetMaps: MutableList<HashMap<Int, ByteArray>> = mutableListOf()
    /**
     * Accumulates frame bytes between the first and last packet. It is rebuilt from packetMaps
     * when packets had to be reordered or resent.
     */
    private val frameBuffer: ByteArrayOutputStream = ByteArrayOutputStream()

    /**
     * The create lambda runs once per subscriber, storing that subscriber's emitter so
     * onTakePhotoCountResult can push counts into it.
     */
    private val takePhotoCountObservable: Observable<Int> = Observable.create { emitter ->
        this.takePhotoCountEmitter = emitter
    }

    override val observeDeviceTakePhotoElementCount: Observable<Int> get() {
        return this.takePhotoCountObservable
    }

    override val observeImgElementOrImgNames: Observable<WmVideoFrameInfo> get() {
        return frameObservable
    }

    override fun letDeviceDelPhoto(name: String): Single<Int> {
        // The emitter is stored before the command is sent, so a reply that arrives quickly still
        // finds it in onDelPhotoResult.
        return Single.create { emitter: SingleEmitter<Int> ->
            this.delPhotoEmitter = emitter
            this.sjUniWatch.wmLog.logE(
                this.logTag,
                "App 发起7400 letDeviceDelPhoto 事件"
            )
            sjUniWatch.sendWriteNodeCmdList(buildDelPhotoPackage(name), 0, true)
        }
    }

    override fun letDeviceEndSendPhotoState(): Single<Int> {
        return Single.create { emitter: SingleEmitter<Int> ->
            endSendEmitter = emitter
            sjUniWatch.wmLog.logE(
                logTag,
                "App 发起7500 letDeviceEndSendPhotoState 事件"
            )
            sjUniWatch.sendExecuteNodeCmdList(buildEndSendPhotoPackage(), true)
        }
    }

    override fun letDeviceSendPhotoByElementIndex(index: Int): Single<Int> {
        return Single.create { emitter: SingleEmitter<Int> ->
            sendElementEmitter = emitter
            sjUniWatch.wmLog.logE(
                logTag,
                "App 发起7300 letDeviceSendPhotoNames 事件 index = $index"
            )
            sjUniWatch.sendWriteNodeCmdList(buildSendPhotoElementPackage(index), 0, true)
        }
    }

    override fun letDeviceSendPhotoElementCount(name: String): Single<Int> {
        return Single.create { emitter: SingleEmitter<Int> ->
            elementCountEmitter = emitter
            sjUniWatch.wmLog.logE(
                logTag,
                "App 发起7310 letDeviceSendPhotoNames 事件"
            )
            sjUniWatch.sendWriteNodeCmdList(buildSendPhotoCountPackage(name), 0, true)
        }
    }

    override fun letDeviceSendPhotoNames(): Single<Int> {
        return Single.create { emitter: SingleEmitter<Int> ->
            sendNamesEmitter = emitter
            sjUniWatch.wmLog.logE(
                logTag,
                "App 发起7200 letDeviceSendPhotoNames 事件"
            )
            sjUniWatch.sendExecuteNodeCmdList(buildSendAllNamesPackage(), true)
        }
    }

    /**
     * The payload is the raw UTF-8 bytes of the name, with no length prefix or terminator. An
     * empty name gives a zero-length payload. The URN's second byte 0x34 is the one onUrnTimeOut
     * maps to delPhotoEmitter.
     */
    private fun buildDelPhotoPackage(photoIndex: String): PayloadPackage {
        val pkg = PayloadPackage()
        val nameBytes = photoIndex.toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.allocate(nameBytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(nameBytes)
        buffer.flip()

        val payload = buffer.array()
        pkg.putData(CommandBuilder.packFourBytes(0x37, 0x34, 0x30, 0x30), payload)
        return pkg
    }

    /**
     * Nothing is put into the buffer, and array() returns the whole backing array regardless of
     * flip. The payload is therefore one zero byte.
     */
    private fun buildEndSendPhotoPackage(): PayloadPackage {
        val pkg = PayloadPackage()
        val buffer = ByteBuffer.allocate(1)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.flip()
        val payload = buffer.array()
        pkg.putData(CommandBuilder.packFourBytes(0x37, 0x35, 0x30, 0x30), payload)
        return pkg
    }

    /**
     * Uses the same one-zero-byte payload as the end-send package. On timeout, the URN's second
     * byte 0x32 routes to sendNamesEmitter.
     */
    private fun buildSendAllNamesPackage(): PayloadPackage {
        val pkg = PayloadPackage()
        val buffer = ByteBuffer.allocate(1)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.flip()

        val payload = buffer.array()
        val urn = CommandBuilder.packFourBytes(0x37, 0x32, 0x30, 0x30)
        pkg.putData(urn, payload)
        return pkg
    }

    private fun buildGetPhotoCountPackage(): PayloadPackage {
        val pkg = PayloadPackage()
        val buffer = ByteBuffer.allocate(1)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.flip()

        val payload = buffer.array()
        pkg.putData(CommandBuilder.packFourBytes(0x37, 0x36, 0x30, 0x30), payload)
        return pkg
    }

    /**
     * The second and third URN bytes, 0x33 and 0x31, are what onUrnTimeOut uses to fail
     * elementCountEmitter rather than sendElementEmitter.
     */
    private fun buildSendPhotoCountPackage(photoIndex: String): PayloadPackage {
        val pkg = PayloadPackage()
        val nameBytes = photoIndex.toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.allocate(nameBytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(nameBytes)
        buffer.flip()

        val payload = buffer.array()
        pkg.putData(CommandBuilder.packFourBytes(0x37, 0x33, 0x31, 0x30), payload)
        return pkg
    }

    /**
     * Only the low byte of the index is sent. For example, 300 becomes 44, and 200 is sent as
     * 0xC8. Indices above 255 therefore wrap.
     */
    private fun buildSendPhotoElementPackage(photoIndex: Int): PayloadPackage {
        val pkg = PayloadPackage()
        val buffer = ByteBuffer.allocate(1)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(photoIndex.toByte())
        buffer.flip()

        val payload = buffer.array()
        pkg.putData(CommandBuilder.packFourBytes(0x37, 0x33, 0x30, 0x30), payload)
        return pkg
    }

    /**
     * Completes the pending end-send Single with the first data byte read as a signed value, so
     * 0xFF yields -1. Empty data is ignored, which leaves the Single waiting until onUrnTimeOut
     * fails it.
     */
    fun onEndSendPhotoResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7500 device resultLetDeviceEndSendImg ：" + it.data[0].toInt()
            )
            endSendEmitter?.onSuccess(it.data[0].toInt())
        }
    }

    /**
     * Same pattern as onEndSendPhotoResult, completing the Single returned by
     * letDeviceSendPhotoElementCount.
     */
    fun onSendPhotoCountResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7310 device resultLetDeviceSendImgElementCount ：" + it.data[0].toInt()
            )
            elementCountEmitter?.onSuccess(it.data[0].toInt())
        }
    }

    fun onSendAllNamesResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7200 device resultLetDeviceSendAllImgNames ：" + it.data[0].toInt()
            )
            sendNamesEmitter?.onSuccess(it.data[0].toInt())
        }
    }

    fun onSendPhotoElementResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7300 device resultLetDeviceSendImgElement ：" + it.data[0].toInt()
            )
            sendElementEmitter?.onSuccess(it.data[0].toInt())
        }
    }

    /**
     * Unlike the Single-based handlers, this one emits onNext, so repeated device reports reach
     * the subscriber as a stream of counts.
     */
    fun onTakePhotoCountResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7320 device resultLetDeviceSendImgElementCount ：" + it.data[0].toInt()
            )
            takePhotoCountEmitter?.onNext(it.data[0].toInt())
        }
    }

    /**
     * 获取手表图片数量
     */
    fun onGetPhotoCountResult(it: NodeData) {
        // Only logs the decoded count. No emitter is completed here.
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(
                logTag,
                "7600 device getPhotoCount count ：" + ByteHelper.bytesToCountString(it.data)
            )
        }
    }

    fun onDelPhotoResult(it: NodeData) {
        if (it.data.isNotEmpty()) {
            sjUniWatch.wmLog.logE(logTag, "7400 device resultLetDeviceDelImg ：" + it.data[0].toInt())
            delPhotoEmitter?.onSuccess(it.data[0].toInt())
        }
    }

    /**
     * Forwards the raw status byte as an int, so 0x80 arrives as -128.
     */
    fun onPhoneHangUp(status: Byte) {
        sjUniWatch.wmLog.logD(logTag, "Device onPhoneHangUp")
        hangUpSubject.onNext(status.toInt())
    }

    /**
     * The payload is the single status byte. Its CRC comes from BtUtils.getCrc seeded with 0xFFFF
     * over that byte, and CommandBuilder.buildPacket wraps it with command bytes 0x4A and 0x09.
     */
    private fun buildAckCommand(status: Byte): ByteArray {
        var payload = ByteArray(1)

        payload[0] = status
        val crc = BtUtils.getCrc(0xFFFF, payload, payload.size)
        return CommandBuilder.buildPacket(0x4A, 0x09, 0, 0, 0, crc, payload, false)
    }

    /**
     * A fixed four-byte sequence 0, 1, 0, 1, sent as-is with no CRC or packet framing.
     */
    private fun buildEmptyCommand(): ByteArray {
        // 创建ByteBuffer
        val buffer = ByteBuffer.allocate(4)
        buffer.put(0)
        buffer.put(1)
        buffer.put(0)
        buffer.put(1)
        buffer.flip()

        // 获取字节数组
        return buffer.array()
    }

    /**
     * The index is encoded as four little-endian bytes, so index 2 becomes 02 00 00 00. It is
     * framed like the ack packet, but with 0x03 in place of 0x09.
     */
    private fun buildIndexCommand(index: Int): ByteArray {
        // 创建ByteBuffer，并设置字节序为小端
        val buffer = ByteBuffer.allocate(4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(index)

        // 获取字节数组
        val payload: ByteArray = buffer.array()
        val crc = BtUtils.getCrc(0xFFFF, payload, payload.size)
        return CommandBuilder.buildPacket(0x4A, 0x03, 0, 0, 0, crc, payload, false)
    }

    /**
     * Dispatches on divideType: 0 is a single packet, either a whole frame (cmdId 0x01) or a
     * resent packet (cmdId 0x04). 1, 2 and 3 are the first, middle and last packets of a split
     * frame.
     */
    @Throws(IOException::class, CloneNotSupportedException::class)
    fun gatherMediaData(msgBean: MsgBean, cmdId: Short) {
        sjUniWatch.wmLog.logI(
            "n",
            "gatherMediaData msgBean.divideType:" + msgBean + ".divideType, cmdId:" + cmdId
        )
        when (msgBean.divideType.toInt()) {
            0 -> {
                // 单包模式
                val frame = WmVideoFrameInfo()
                // The first payload byte is read as the media type, so an empty payload cannot be
                // processed.
                if (msgBean.payload.isEmpty()) {
                    return
                }
                val type = msgBean.payload[0].toInt()

                if (cmdId.toInt() == 0x01) { // 视频帧数据
                    if (msgBean.payload.size < 5) {
                        return
                    }

                    // A type byte of 0 maps to frameType 9, and any other value maps to 2. For
                    // example, a payload starting 00 is reported as frameType 9.
                    frame.frameType = if (type == 0) 9 else 2 // 帧类型转换
                    // The size check above guarantees bytes 1 to 4 exist for the length. Frame
                    // data starts at byte 5.
                    frame.frameLen = ByteHelper.readLittleEndianInt(msgBean.payload, 1)
                    frame.frameData = msgBean.payload.copyOfRange(5, msgBean.payload.size)
                    frameSubject.onNext(frame)
                    sjUniWatch.wmLog.logE(
                        "时间测试",
                        "图片接收过程：" + System.currentTimeMillis() + "  cmdIdx:" + msgBean.divideIndex + "  head:" + msgBean.cmdOrder
                    )
                    sjUniWatch.wmLog.logI(
                        "n",
                        "frame len:" + frame.frameLen + ", width:320, height:240"
                    )
                    return

                } else if (cmdId.toInt() == 0x04) {
                    // 补包反馈
                    if (msgBean.payload.size < 4) {
                        return
                    }

                    // A resend payload is a four-byte packet index followed by that packet's data.
                    val indexArray = ByteArray(4)
                    System.arraycopy(msgBean.payload, 0, indexArray, 0, 4)
                    val index = ByteUtil.bytesToInt(indexArray)
                    // An index equal to packetMaps.size is accepted and ends up appended. Anything
                    // larger would be beyond the list and is rejected.
                    if (index < 0 || index > packetMaps.size) {
                        sjUniWatch.wmLog.logE("n", "invalid resend index:" + index)
                        return
                    }
                    Log.e("时间测试", "图片接收失败：" + System.currentTimeMillis() + "  idx:" + index + " ")
                    val packets = hashMapOf<Int, ByteArray>()

                    packets.put(index, msgBean.payload.copyOfRange(4, msgBean.payload.size))
                    // A packet whose index is already present at its own position is treated as a
                    // duplicate and dropped.
                    if (index < packetMaps.size && packetMaps[index].containsKey(index)) {
                        return
                    }
                    // Inserts at the index and shifts later entries up. For example, with
                    // [{0},{1},{3}] and resent packet 2, the list becomes [{0},{1},{2},{3}], so
                    // position i holds key i.
                    packetMaps.add(index, packets)
                    sjUniWatch.wmLog.logE(
                        "丢包${index}_",
                        ByteHelper.bytesToDebugString(packets[index]!!)
                    )
                    // While more gaps remain, the next missing index is requested and assembly
                    // waits for that resend.
                    if (missingIndices.size > 0) {
                        sjUniWatch.sendNoTimeOutMsg(buildIndexCommand(missingIndices[0]))
                        missingIndices.removeAt(0)
                        return
                    }

                    // Reassembles the frame in order, reading key i from position i. If any
                    // position holds a different key, the !! lookup throws.
                    frameBuffer.reset()
                    for (i in 0 until packetMaps.size) {
                        val map = packetMaps[i]
                        val bytes = map.get(i)!!
                        frameBuffer.write(bytes)
                    }


                    // The frame is cloned before publishing, and pendingFrame is then cleared so
                    // the next first packet starts fresh.
                    pendingFrame?.frameData = frameBuffer.toByteArray()
                    frameSubject.onNext(pendingFrame!!.clone())
                    pendingFrame = null
                    return
                }
            }

            1 -> {
                // 分包首包
                pendingFrame = WmVideoFrameInfo()
                if (msgBean.payload.isEmpty()) {
                    return
                }
                val type = msgBean.payload[0].toInt() // 恢复类型编码
                mediaType = type
                if (cmdId.toInt() == 0x01) { // video
                    if (msgBean.payload.size < 5) {
                        return
                    }
                    pendingFrame?.frameType = if ((type == 0)) 9 else 2
                    pendingFrame?.frameLen = ByteHelper.readLittleEndianInt(msgBean.payload, 1)
                    sjUniWatch.wmLog.logI(
                        "n",
                        "frame len:" + pendingFrame?.frameLen + ", width:320, height:240, mediaType:" + mediaType + "   "
                    )
                    sjUniWatch.wmLog.logE(
                        "时间测试",
                        "图片接收过程：" + System.currentTimeMillis() + "  cmdIdx:" + msgBean.divideIndex
                    )
                    Log.e(
                        "时间测试",
                        "图片接收过程：" + System.currentTimeMillis() + "  cmdIdx:" + msgBean.divideIndex
                    )
                    // Strips the 5-byte header from the first packet. Clearing packetMaps here
                    // discards any leftover state from an earlier frame.
                    frameBuffer.reset()
                    frameBuffer.write(
                        msgBean.payload.copyOfRange(
                            5,
                            msgBean.payload.size
                        )
                    )
                    packetMaps.clear()
                    val fm = hashMapOf<Int, ByteArray>()
                    fm[msgBean.divideIndex] =
                        msgBean.payload.copyOfRange(5, msgBean.payload.size)

                    packetMaps.add(fm)
                    return
                }
            }

            2 -> {
                // 分包中间包
                if (cmdId.toInt() == 0x01) {
                    sjUniWatch.wmLog.logE(
                        "时间测试",
                        "图片接收过程：" + System.currentTimeMillis() + "  cmdIdx:" + msgBean.divideIndex + "    head:" + msgBean.head
                    )
                    Log.e(
                        "时间测试",
                        "图片接收过程：" + System.currentTimeMillis() + "  cmdIdx:" + msgBean.divideIndex
                    )

                    sjUniWatch.wmLog.logE(
                        "丢包" + msgBean.divideIndex,
                        ByteHelper.bytesToDebugString(msgBean.payload)
                    )
                    // Middle packets carry no header, so the whole payload is appended and
                    // recorded under its divideIndex.
                    frameBuffer.write(msgBean.payload)
                    val oMap = hashMapOf<Int, ByteArray>()
                    oMap[msgBean.divideIndex] = msgBean.payload

                    packetMaps.add(oMap)
                }
                // Counts every middle message, whatever its cmdId. On the 21st one the empty
                // command is sent and the counter returns to 0.
                emptyCommandCount++
                // 添加空命令支持
                if (emptyCommandCount > 20) {

                    sjUniWatch.sendNoTimeOutEmptyMsg(buildEmptyCommand())
                    sjUniWatch.wmLog.logE("n", "sendNoTimeOutMsg for buildEmptyCommand")
                    emptyCommandCount = 0
                }
            }

            3 -> {

                sjUniWatch.wmLog.logE("n", "receive last package:" + mediaType)
                // 分包尾包
                if (cmdId.toInt() == 0x01) {

                    frameBuffer.write(msgBean.payload)
                    val fm = hashMapOf<Int, ByteArray>()
                    fm[msgBean.divideIndex] = msgBean.payload

                    packetMaps.add(fm)

                    // If the last index does not match the number of packets held, some packets
                    // are missing or duplicated. For example, receiving 0, 1 and 3 gives size 3,
                    // and 3 is not equal to 2, so the gaps are found.
                    if (msgBean.divideIndex != packetMaps.size - 1) {
                        missingIndices.clear()
                        // Checks each index from 0 through the last one against every stored map.
                        // With 0, 1 and 3 present, missingIndices becomes [2].
                        for (i in 0 until msgBean.divideIndex + 1) {
                            var isContains = false
                            for (element in packetMaps) {
                                if (element.containsKey(i)) {
                                    isContains = true
                                    break
                                }
                            }

                            if (!isContains) {
                                missingIndices.add(i)
                            }
                        }
                        // No gaps but a size mismatch means duplicates. The buffer is rebuilt in
                        // index order using the first map holding each index.
                        if (missingIndices.isEmpty()) {
                            frameBuffer.reset()
                            for (i in 0 until msgBean.divideIndex + 1) {
                                frameBuffer.write(packetMaps.first { it.containsKey(i) }[i]!!)
                            }
                        } else {
                            sjUniWatch.wmLog.logE(
                                "时间测试",
                                "图片接收失败：" + System.currentTimeMillis() + "     " + missingIndices.size + "  " + missingIndices[0]
                            )

                            // Sends an ack and then the first missing index. Completion then
                            // happens in the cmdId 0x04 resend branch rather than here.
                            sjUniWatch.sendNoTimeOutMsg(buildAckCommand(0x01))
                            sjUniWatch.sendNoTimeOutMsg(buildIndexCommand(missingIndices[0]))
                            missingIndices.removeAt(0)
                            return
                        }
                    }
                    sjUniWatch.wmLog.logE(
                        "时间测试",
                        "图片接收尾包：" + System.currentTimeMillis() + "   cmdIdx:" + msgBean.divideIndex + "   head:" + msgBean.head
                    )
                    Log.e(
                        "时间测试",
                        "图片接收尾包：" + System.currentTimeMillis() + "   cmdIdx:" + msgBean.divideIndex + "   head:" + msgBean.head
                    )
                    // Acknowledges the complete frame before publishing a clone of pendingFrame
                    // with the assembled bytes.
                    sjUniWatch.sendNoTimeOutMsg(buildAckCommand(0x01))
                    pendingFrame?.frameData = frameBuffer.toByteArray()
                    frameSubject.onNext(pendingFrame!!.clone())
                    pendingFrame = null
                }
            }
        }
    }

    /**
     * The URN's first byte must be 0x37. The second byte selects which pending emitter is failed
     * with WmTimeOutException, mirroring the URNs built by the package builders above.
     */
    fun onUrnTimeOut(bean: MsgBean, nodeData: NodeData) {
        val urn = nodeData.urn
        if (urn[0] == 0x37.toByte()) {
            if (urn[1] == 0x32.toByte()) {
                // time out URN_2
                sendNamesEmitter?.onError(WmTimeOutException("time out URN_2"))
            } else if (urn[1] == 0x35.toByte()) {
                // time out URN_5
                endSendEmitter?.onError(WmTimeOutException("time out URN_5"))
            } else if (urn[1] == 0x36.toByte()) {
                // time out URN_6
            } else if (urn[1] == 0x34.toByte()) {
                // time out URN_4
                delPhotoEmitter?.onError(WmTimeOutException("time out URN_4"))
            } else if (urn[1] == 0x33.toByte()) {
                // Two requests share second byte 0x33, so the third byte decides between them:
                // 0x30 fails sendElementEmitter and 0x31 fails elementCountEmitter.
                if (urn[2] == 0x30.toByte()) {
                    // time out URN_3 URN_0
                    sendElementEmitter?.onError(WmTimeOutException("time out URN_3 URN_0"))
                } else if (urn[2] == 0x31.toByte()) {
                    elementCountEmitter?.onError(WmTimeOutException("time out URN_3 URN_1"))
                    // time out URN_3 URN_1
                }
            }
        }
    }
}
