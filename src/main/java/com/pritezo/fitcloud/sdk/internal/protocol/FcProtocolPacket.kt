package com.pritezo.fitcloud.sdk.internal.protocol

/**
 * One command of the watch protocol: the command group [cmdId], the key [keyId] within the group
 * and the key's value [keyData] (none for a plain request).
 */
class FcProtocolPacket @JvmOverloads constructor(
    val cmdId: Byte,
    val keyId: Byte,
    val keyData: ByteArray? = null,
) {

    /** The key as an unsigned number. */
    val key: Int get() = keyId.toInt() and 0xFF

    /** True when [other] names the same command and key; the values are not compared. */
    fun match(other: FcProtocolPacket): Boolean {
        return cmdId == other.cmdId && keyId == other.keyId
    }

    override fun toString(): String {
        val data = keyData
        return "FcProtocolPacket(cmd=${cmdId.toInt() and 0xFF}, key=${keyId.toInt() and 0xFF}, " +
            "data=${data?.joinToString(" ") { String.format("%02X", it) } ?: "null"})"
    }
}
