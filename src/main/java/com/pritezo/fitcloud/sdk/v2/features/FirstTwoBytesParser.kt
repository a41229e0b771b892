package com.pritezo.fitcloud.sdk.v2.features

import io.reactivex.rxjava3.functions.Function

/**
 * Parser to extract the first two bytes from a ByteArray as two Int values.
 */
internal object FirstTwoBytesParser : Function<ByteArray, Pair<Int, Int>> {

    override fun apply(bytes: ByteArray) = bytes.parseFirstTwoBytes()
}

/**
 * Extracts the first two bytes from the ByteArray and converts them to (signed) integers.
 *
 * @return A Pair containing the first and second bytes as integers, or (0, 0) if fewer than two bytes.
 */
private fun ByteArray.parseFirstTwoBytes(): Pair<Int, Int> {
    if (size < 2) {
        return Pair(0, 0)
    }
    return Pair(first().toInt(), get(1).toInt())
}
