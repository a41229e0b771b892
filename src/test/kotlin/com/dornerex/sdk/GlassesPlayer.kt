/*
 * Plays the device side of the link in SDK tests. An SJUniWatch is built on the Robolectric
 * application and given this object as its DeviceLink. Every packet the SDK writes is parsed into
 * a MsgBean and kept in written. Tests answer through send, which frames a payload with a CRC and
 * feeds it to onDeviceData, or through sendNode, which first wraps a URN and its data in a
 * PayloadPackage.
 */
package com.dornerex.sdk

import app.constants.CommandBuilder
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.ResponseResultType
import com.dornerex.sdk.utils.BtUtils
import com.polidea.rxandroidble3.RxBleClient
import org.robolectric.RuntimeEnvironment

/** Plays the glasses for tests: takes the packets the SDK writes and answers with packets. */
class GlassesPlayer(timeoutMillis: Int = 2000) : DeviceLink {
    /**
     * timeoutMillis is handed to the watch, with a default of 2000.
     */
    val watch: SJUniWatch = object : SJUniWatch(RuntimeEnvironment.getApplication(), timeoutMillis, null,
        RxBleClient.create(RuntimeEnvironment.getApplication())) {}
    val written = mutableListOf<MsgBean>()

    init {
        // The link is attached at construction, so every packet the watch writes lands in written.
        watch.setDeviceLink(this)
    }

    override fun write(packet: ByteArray) {
        written += MsgBean.parse(packet)
    }

    /** The nodes of the last node message written. */
    fun lastNodes(): PayloadPackage = PayloadPackage.fromBytes(written.last { it.cmdType == SJUniWatch.CMD_NODE }.payload)

    fun send(cmdType: Byte, subType: Int, payload: ByteArray, divide: Int = 0, index: Int = 0) {
        // divide and index default to 0, and the CRC is computed from seed 0xffff over the whole
        // payload.
        watch.onDeviceData(CommandBuilder.buildPacket(cmdType, subType.toShort(), divide.toByte(), index.toShort(), 0,
            BtUtils.getCrc(0xffff, payload, payload.size), payload, false))
    }

    fun sendNode(urn: String, data: ByteArray, format: DataFormat = DataFormat.FMT_BIN,
                 action: Int = ResponseResultType.RESPONSE_EACH.type) {
        // The action value goes into the package header and, as subType, into the packet; the URN
        // is sent as default-charset bytes.
        val pkg = PayloadPackage().apply {
            actionType = action.toByte()
            putData(urn.toByteArray(), data, format)
        }
        send(SJUniWatch.CMD_NODE, action, pkg.toBytes())
    }
}

/**
 * Decodes the URN bytes with the default charset, the same charset sendNode uses to encode them.
 */
fun NodeData.urnText() = String(urn)
