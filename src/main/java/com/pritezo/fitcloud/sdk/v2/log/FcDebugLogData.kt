/*
 * Holds one debug log packet with its ack type, raw bytes, sequence number and receive time.
 * equals and hashCode are overridden so that the data array is compared and hashed by content
 * instead of by reference.
 */
package com.pritezo.fitcloud.sdk.v2.log

import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo

data class FcDebugLogData(
    val ackType: FcACKTypeInfo= FcACKTypeInfo.OTA_UPGRADE_NONE,
    val data: ByteArray = byteArrayOf(),
    val sequence: Long = 0L,
    val timestamp: Long = 0L
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FcDebugLogData
        if (ackType != other.ackType) return false
        // contentEquals compares the two arrays byte by byte.
        if (!data.contentEquals(other.data)) return false
        if (sequence != other.sequence) return false
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        var result = ackType.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + sequence.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
