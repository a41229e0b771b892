// Stand-in for the glasses/watch vendor SDK's node package (com.dornerex.sdk.entity), not served:
// the nodes of one node message and their wire form, which is the payload of a packet of command
// type SJUniWatch.CMD_NODE. Wire form, little-endian: a 13-byte header (action type 1, package id
// 4, node count 4, length of the nodes 4), then each node as NodeData.toBytes writes it (the nodes
// of a read request are read as their urns alone).
package com.dornerex.sdk.entity

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

class PayloadPackage {
    var packageId: Int = ids.incrementAndGet()
    var actionType: Byte = RequestType.REQ_TYPE_WRITE.type.toByte()
    val items: MutableList<NodeData> = ArrayList()

    fun putData(urn: ByteArray, data: ByteArray, dataFmt: DataFormat = DataFormat.FMT_BIN) {
        items.add(NodeData(urn, data, dataFmt))
    }

    fun toBytes(): ByteArray {
        val nodes = items.map { it.toBytes(it.dataFmt) }
        val length = nodes.sumOf { it.size }
        val buffer = ByteBuffer.allocate(HEADER_SIZE + length).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(actionType).putInt(packageId).putInt(nodes.size).putInt(length)
        nodes.forEach { buffer.put(it) }
        return buffer.array()
    }

    companion object {
        const val HEADER_SIZE = 13
        private val ids = AtomicInteger()

        @JvmStatic
        fun fromBytes(bytes: ByteArray): PayloadPackage {
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val pkg = PayloadPackage()
            pkg.actionType = header.get()
            pkg.packageId = header.int
            val count = header.int
            var position = HEADER_SIZE
            repeat(count) {
                val size = 7 + (header.getShort(position + 5).toInt() and 0xffff)
                val node = ByteBuffer.wrap(bytes, position, size).order(ByteOrder.LITTLE_ENDIAN)
                pkg.items.add(NodeData.fromByteBuffer(node, pkg.actionType.toInt()))
                position += size
            }
            return pkg
        }
    }
}
