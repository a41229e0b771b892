package app.util

/**
 * Byte helpers of the photo transfer: little-endian reads and the texts its logs show.
 */
object ByteHelper {

    /** Bytes offset to offset+3, low byte first. */
    fun readLittleEndianInt(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    /** Each byte as two hex digits, space between. */
    fun bytesToDebugString(data: ByteArray): String {
        return data.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
    }

    /** The count the bytes hold, low byte first, in decimal. */
    fun bytesToCountString(data: ByteArray): String {
        var count = 0L
        for (i in data.indices.reversed()) {
            count = (count shl 8) or (data[i].toLong() and 0xFF)
        }
        return count.toString()
    }
}
