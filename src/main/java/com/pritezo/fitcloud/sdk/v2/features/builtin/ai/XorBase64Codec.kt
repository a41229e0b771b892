/*
 * Reversibly masks text. encode turns the string into UTF-8 bytes, XORs each byte with a key byte
 * chosen by position, and Base64-encodes the result without line breaks. decode undoes these steps
 * in reverse order, so decode(encode(s)) gives back s.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import android.util.Base64
import java.nio.charset.StandardCharsets

/**
 * Obfuscation codec: byte-wise XOR with a cyclic key, then Base64.
 * Not cryptographically secure.
 */
internal object XorBase64Codec {

    // XOR key bytes (placeholder values)
    private val KEY_BYTES: ByteArray = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
    )

    fun encode(text: String): String {
        val data = text.toByteArray(StandardCharsets.UTF_8)
        for (i in data.indices) {
            // The key repeats over the data: with 4 key bytes, data byte 5 uses KEY_BYTES[5 % 4],
            // which is KEY_BYTES[1].
            val k = KEY_BYTES[i % KEY_BYTES.size]
            data[i] = (data[i].toInt() xor k.toInt()).toByte()
        }
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    fun decode(encoded: String): String {
        // Input that is not valid Base64 makes this throw IllegalArgumentException.
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        for (i in data.indices) {
            val k = KEY_BYTES[i % KEY_BYTES.size]
            data[i] = (data[i].toInt() xor k.toInt()).toByte()
        }
        return String(data, StandardCharsets.UTF_8)
    }
}
