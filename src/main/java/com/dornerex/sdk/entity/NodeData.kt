/*
 * Holds a node's urn, payload and format, and converts them to and from a little-endian layout of
 * urn, one format byte (the enum ordinal), a two-byte length, then the payload. toBytes writes
 * that layout, and fromByteBuffer reads it starting at the urn, always leaving the buffer at its
 * limit.
 */
package com.dornerex.sdk.entity

import java.nio.ByteBuffer
import java.nio.ByteOrder

class NodeData {


    var urn: ByteArray = ByteArray(0)
    var data: ByteArray = ByteArray(0)
    /**
     * Starts at 0 and is set only by the full constructor or when parsing, so assigning data later
     * leaves it stale.
     */
    var dataLen: Short = data.size.toShort()
    var dataFmt: DataFormat = DataFormat.FMT_BIN

    constructor(urn: ByteArray, data: ByteArray, dataFmt: DataFormat = DataFormat.FMT_BIN) {
        this.urn = urn
        this.data = data
        this.dataLen = data.size.toShort()
        this.dataFmt = dataFmt
    }

    constructor()

    /**
     * The format byte comes from the argument, not the field; a 3-byte payload gives a 10-byte
     * array.
     */
    fun toBytes(dataFmt: DataFormat): ByteArray {
        // header: urn (4 bytes) + format (1 byte) + length (2 bytes)
        val buffer = ByteBuffer.allocate(7 + data.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(urn)
        buffer.put(dataFmt.ordinal.toByte())
        buffer.putShort(dataLen)
        data.forEach {
            buffer.put(it)
        }
        return buffer.array()
    }
    companion object {
        fun fromByteBuffer(byteBuffer: ByteBuffer, type: Int): NodeData {
            val nodeData = NodeData()
            val urn = ByteArray(4)
            nodeData.urn = urn
            byteBuffer.get(urn)
            // read requests and short payloads carry only the urn; skip the rest
            if (type!= RequestType.REQ_TYPE_READ.type) {
                // The check uses the buffer's limit, not the bytes left after the urn.
                if (byteBuffer.limit()>17) {
                    val dataFmt = byteBuffer.get()
                    // A format byte beyond the enum's range throws an index exception.
                    nodeData.dataFmt = DataFormat.values()[dataFmt.toInt()]
                    nodeData.dataLen = byteBuffer.short
                    // The payload takes every remaining byte, whatever dataLen says.
                    val data = ByteArray(byteBuffer.remaining())
                    nodeData.data = data
                    byteBuffer.get(data)
                } else {
                    byteBuffer.position(byteBuffer.limit())
                }
            } else {
                // Moving to the limit marks the whole buffer as consumed.
                byteBuffer.position(byteBuffer.limit())
            }

            return nodeData
        }
    }

    override fun toString(): String {
        return "BaseNodeData(urn=${urn.contentToString()}, dataFmt=$dataFmt, dataLen=$dataLen, data=${data.contentToString()})"
    }

}
