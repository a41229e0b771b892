/*
 * Reads type, one-byte length and value entries in sequence, advancing position past each.
 */
package com.pritezo.fitcloud.sdk.v2.features

class TlvReader(val data: ByteArray) {
    var position = 0

    fun readNextItem(): TlvItem? {
        if (position >= data.size) {
            return null
        }
        val type = data[position]
        position += 1
        if (position >= data.size) {
            return null
        }
        val length = data[position].toInt() and 0xFF
        position += 1
        // Zero-length or truncated entries yield null but still advance position, so callers can't
        // tell them from the end of data.
        val item = if (length > 0 && data.size >= position + length) {
            TlvItem(type, data.copyOfRange(position, position + length))
        } else {
            null
        }
        position += length
        return item
    }

    fun readItemOfType(type: Byte): TlvItem? {
        // Consumes the next entry even when its type doesn't match.
        val item = readNextItem() ?: return null
        return if (item.type == type) item else null
    }
}
