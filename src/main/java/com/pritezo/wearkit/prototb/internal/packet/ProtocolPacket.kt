/*
 * A packet keyed by cmd and key, with an optional payload, a chunk position and a mutable sequence
 * used to pair responses with requests.
 */
package com.pritezo.wearkit.prototb.internal.packet

import com.pritezo.wearkit.base.utils.BytesUtil
import java.util.Locale

class ProtocolPacket(
        val cmd: Byte,
        val key: Byte,
        data: ByteArray? = null,
        val totalLength: Int = 0,
        val index: Int = 0
) {
    companion object {
        const val UNSET = -1
        const val MAX_PAYLOAD = 1024
        const val MAX_FRAME = 4096
        private val EMPTY_DATA = byteArrayOf()

        fun getEmptyData(): ByteArray {
            return EMPTY_DATA
        }
    }

    var ackReceived = false
    @Volatile
    var sequence = UNSET

    /**
     * Equal cmd, key and sequence are all required, so two packets with the same cmd and key that
     * are both still UNSET also match.
     */
    fun matches(request: ProtocolPacket): Boolean {
        return cmd == request.cmd && key == request.key && sequence == request.sequence
    }

    /**
     * For example, totalLength 3 accepts index 0 to 2. A totalLength of 0, which is the default,
     * always throws.
     */
    fun validate() {
        if (totalLength <= 0) throw IllegalArgumentException()
        if (index < 0 || index >= totalLength) throw IllegalArgumentException()
    }

    fun resetSequence() {
        sequence = UNSET
    }

    /**
     * Null data falls back to one shared empty array.
     */
    val data: ByteArray = data ?: EMPTY_DATA

    override fun toString(): String {
        return "PbProtocolPacket(cmd=%#x, key=%#x, data=[%s])".format(Locale.US, cmd, key, BytesUtil.bytes2HexStr(data))
    }
}
