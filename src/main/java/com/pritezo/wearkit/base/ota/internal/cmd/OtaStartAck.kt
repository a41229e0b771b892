package com.pritezo.wearkit.base.ota.internal.cmd

import com.pritezo.wearkit.base.utils.BytesUtil

/**
 * The device's answer to the start command (little endian): what it holds of the file (its
 * length and CRC, and how far it got) and the packet and block sizes it takes.
 */
data class OtaStartAck(
    val fileLength: Int,
    val fileCrc: Int,
    val resumeOffset: Int,
    val packetSize: Int,
    val blockSize: Int,
) {
    companion object {
        const val SIZE = 14

        /** Decodes the ack body at [offset]; null when it is too short. */
        fun decode(bytes: ByteArray, offset: Int): OtaStartAck? {
            if (bytes.size < offset + SIZE) return null
            return OtaStartAck(
                fileLength = BytesUtil.bytes2Int(bytes, offset, 4, false),
                fileCrc = BytesUtil.bytes2Int(bytes, offset + 4, 2, false),
                resumeOffset = BytesUtil.bytes2Int(bytes, offset + 6, 4, false),
                packetSize = BytesUtil.bytes2Int(bytes, offset + 10, 2, false),
                blockSize = BytesUtil.bytes2Int(bytes, offset + 12, 2, false),
            )
        }
    }
}
