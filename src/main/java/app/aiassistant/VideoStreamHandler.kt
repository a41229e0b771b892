/*
 * Turns video-preview traffic from the watch into frame objects and builds the one-byte command
 * packets sent back to it. Frame messages enter handleFrameMessage. It either emits a
 * single-packet frame at once, or gathers a first, middle and last packet into the shared
 * cachedFrameData buffer, tracked by currentFrameInfo, before emitting on dataMsgLoading. Each
 * accepted frame, and each frame rejected on a short single packet or a length mismatch, is
 * answered with a CRC-checked status packet through sendSyncSafeMsg. Preview on/off notices arrive
 * through handleNodeData and go to devicePreviewStatusListener or to the app-side SingleEmitter.
 */
package app.aiassistant

import app.constants.CommandBuilder
import com.base.sdk.entity.apps.WmVideoFrameInfo
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.utils.BtUtils
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 视频流处理器
 * 处理视频帧解析、重组和回调
 */
class VideoStreamHandler(
    val sjUniWatch: SJUniWatch
) {
    
    val tag = "q"
    
    // 视频数据缓冲
    val cachedFrameData = ByteBuffer.allocate(1024 * 1024)
    /**
     * currentFrameInfo is non-null only while a multi-packet frame is being gathered, and carries
     * its type and declared total length. cachedFrameData above holds that frame's body, and its
     * position counts the bytes gathered so far. With a 1 MiB capacity, a larger frame is dropped
     * by appendFrameData.
     */
    var currentFrameInfo: WmVideoFrameInfo? = null
    
    // 视频帧监听器
    val dataMsgLoading = PublishSubject.create<WmVideoFrameInfo>()
    
    // 设备的预览状态监听器
    val devicePreviewStatusListener = PublishSubject.create<Boolean>()
    
    // 应用预览状态监听器
    var sendAppMsgToDeviceListenerPreview: SingleEmitter<Int>? = null
    
    /**
     * Each build method wraps its single byte argument under a four-byte command id packed by
     * CommandBuilder.packFourBytes. The methods differ only in those four values, so a new command
     * is added by copying one and changing the id.
     */
    fun buildVideoConfigPacket(resolution: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 55, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(resolution)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoQueryPacket(query: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 53, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(query)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoStopPacket(stop: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 66, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(stop)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoStartPacket(start: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 50, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(start)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoFramePacket(frame: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 49, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(frame)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoStatusPacket(status: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 56, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(status)
                    flip()
                }.array()
            )
        }
    }
    
    fun buildVideoSettingPacket(setting: Byte): PayloadPackage {
        val wmCommandId = CommandBuilder.packFourBytes(53, 55, 65, 48)
        return PayloadPackage().apply {
            putData(
                wmCommandId,
                ByteBuffer.allocate(1).apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    put(setting)
                    flip()
                }.array()
            )
        }
    }
    
    // 构建CRC响应包
    fun buildCrcPacket(status: Byte): ByteArray {
        // Wraps a one-byte status with its CRC computed from seed 0xFFFF; handleFrameMessage sends
        // 0x01 when a frame is accepted and 0x00 when it is rejected.
        val byteArray = ByteArray(Byte.SIZE_BYTES).apply {
            set(0, status)
        }
        return CommandBuilder.buildPacket(
            0x1E, 2, 0, 0, 0,
            BtUtils.getCrc(0xFFFF, byteArray, byteArray.size),
            byteArray,
            false
        )
    }
    
    fun notifyAppPreview(open: Int) {
        sjUniWatch.wmLog.logE(tag, "app video preview open：$open")
        // The emitter is assigned from outside this class. A Single delivers at most one value, so
        // only the first call through a given emitter reaches its subscriber.
        sendAppMsgToDeviceListenerPreview?.onSuccess(open)
    }
    
    fun notifyDevicePreview(open: Boolean) {
        sjUniWatch.wmLog.logE(tag, "device video preview open：$open")
        devicePreviewStatusListener.onNext(open)
    }
    
    /**
     * 处理NodeData中的视频预览相关消息
     */
    fun handleNodeData(it: NodeData) {
        if (it.data.isEmpty()) {
            sjUniWatch.wmLog.logE(tag, "video preview node data is empty")
            return
        }
        // The third element of urn selects the message; urn must have at least three elements. For
        // '1', a first data byte of 0 means the device preview is open. For '2', the first data
        // byte is passed to the app emitter as an int. Any other value is ignored.
        when (it.urn[2].toInt()) {
            '1'.code -> {
                val open = it.data[0].toInt() == 0x00
                notifyDevicePreview(open)
            }
            '2'.code -> {
                notifyAppPreview(it.data[0].toInt())
            }
        }
    }
    
    /**
     * 处理视频帧消息
     */
    fun handleFrameMessage(msgBean: MsgBean) {
        when (msgBean.divideType.toInt()) {
            // 单包完整帧
            0 -> {
                // A frame header is one type byte plus a four-byte little-endian length, so a
                // 105-byte payload yields a 100-byte frameData.
                if (msgBean.payload.size < FRAME_HEADER_SIZE) {
                    sjUniWatch.wmLog.logE(tag, "frame payload too short: ${msgBean.payload.size}")
                    sjUniWatch.sendSyncSafeMsg(buildCrcPacket(0x00))
                    return
                }
                val info = WmVideoFrameInfo().apply {
                    this.frameType = msgBean.payload[0].toInt()
                    this.frameLen = msgBean.payload.readLittleEndianInt(1)
                    this.frameData = msgBean.payload.copyOfRange(5, msgBean.payload.size)
                }
                // The success status is sent before subscribers receive the frame.
                sjUniWatch.sendSyncSafeMsg(buildCrcPacket(0x01))
                dataMsgLoading.onNext(info)
            }
            // 分包帧的首包
            1 -> {
                if (msgBean.payload.size < FRAME_HEADER_SIZE) {
                    sjUniWatch.wmLog.logE(tag, "frame payload too short: ${msgBean.payload.size}")
                    // Drops any frame already in progress, so later packets are not joined onto
                    // it.
                    currentFrameInfo = null
                    cachedFrameData.clear()
                    return
                }
                this.currentFrameInfo = WmVideoFrameInfo().apply {
                    this.frameType = msgBean.payload[0].toInt()
                }
                // frameLen is the total declared for the whole frame, not for this packet; it is
                // checked only when the last packet arrives.
                this.currentFrameInfo?.frameLen = msgBean.payload.readLittleEndianInt(1)
                // Clearing resets position to zero, so bytes from an earlier unfinished frame are
                // not counted.
                cachedFrameData.clear()
                appendFrameData(msgBean.payload.copyOfRange(5, msgBean.payload.size))
            }
            // 分包帧的中间包
            2 -> {
                // Appends the whole payload, since only the first packet carries a header.
                appendFrameData(msgBean.payload.copyOfRange(0, msgBean.payload.size))
            }
            // 分包帧的末包
            3 -> {
                appendFrameData(msgBean.payload.copyOfRange(0, msgBean.payload.size))
                // Example: frameLen 2500, a first payload of 1000 (995 data bytes), a middle of
                // 1000 and a last of 505 give position 2500, so the frame is accepted. If
                // appendFrameData ran out of room, currentFrameInfo is null and the failure status
                // goes out.
                if (currentFrameInfo == null || currentFrameInfo?.frameLen != cachedFrameData.position()) {
                    sjUniWatch.wmLog.logE(tag, "currentFrameInfo == null || currentFrameInfo?.frameLen != cachedFrameData.position()")
                    sjUniWatch.sendSyncSafeMsg(buildCrcPacket(0x00))
                } else {
                    sjUniWatch.sendSyncSafeMsg(buildCrcPacket(0x01))
                    // The buffer comes from allocate and is array-backed from index 0, so copying
                    // the first position bytes gives exactly the gathered frame.
                    currentFrameInfo?.frameData = cachedFrameData.array().copyOf(cachedFrameData.position())
                    // The clone is emitted and currentFrameInfo is cleared right after, so a later
                    // first packet builds a fresh object instead of changing this one.
                    dataMsgLoading.onNext(currentFrameInfo!!.clone())
                    currentFrameInfo = null
                }
            }
        }
    }
    
    /**
     * Returns false and discards the whole frame in progress when the data would not fit in the
     * space left, so one oversized packet ends the frame rather than truncating it.
     */
    private fun appendFrameData(data: ByteArray): Boolean {
        if (data.size > cachedFrameData.remaining()) {
            sjUniWatch.wmLog.logE(tag, "frame data exceeds buffer: ${data.size} > ${cachedFrameData.remaining()}")
            currentFrameInfo = null
            cachedFrameData.clear()
            return false
        }
        cachedFrameData.put(data)
        return true
    }

    private companion object {
        const val FRAME_HEADER_SIZE = 5
    }

    /**
     * 读取小端序数据
     */
    fun ByteArray.readLittleEndianInt(offset:Int): Int {
        // Reads four bytes from offset upward, lowest byte first, masking each with 0xFF so a
        // negative byte is not sign-extended; bytes 0x10 0x27 0x00 0x00 give 10000. The caller
        // must keep offset + 3 inside the array, which the FRAME_HEADER_SIZE checks ensure for
        // offset 1.
        return ( this[offset + 3].toInt() and 0xFF shl 24
                or (this[offset + 2].toInt() and 0xFF shl 16)
                or (this[offset + 1].toInt() and 0xFF shl 8)
                or (this[offset].toInt() and 0xFF)
                )
    }
    
    fun reset() {
        // 目前逻辑不需要重置任何指针
    }
}
