/*
 * Converts reply payloads into values, reading each byte as unsigned.
 */
package com.pritezo.aibuds.earphone

object CaptureConstraintsParser {
    fun parseDurationsOrNull(payload: ByteArray): List<Int>? {
        // For example, bytes 03 00 01 03 give [1, 3]: zeros are dropped, duplicates removed and
        // the rest sorted; if nothing is left, the result is null.
        return payload
            .map { it.toInt() and 0xFF }
            .filter { it > 0 }
            .distinct()
            .sorted()
            .ifEmpty { null }
    }

    fun parseMinimumBatteryOrNull(payload: ByteArray): Int? {
        // The payload must be exactly one byte in 0..100; 0xC8 reads as 200 and is rejected.
        val battery = payload.singleOrNull()?.toInt()?.and(0xFF) ?: return null
        return battery.takeIf { it in 0..100 }
    }
}
