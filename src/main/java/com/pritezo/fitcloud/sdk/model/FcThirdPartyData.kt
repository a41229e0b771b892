/*
 * Tags raw bytes with a source type, overriding the data-class equality so arrays compare by
 * content rather than by reference.
 */
package com.pritezo.fitcloud.sdk.model

data class FcThirdPartyData(
        val type: Type,
        val data: ByteArray
) {
    enum class Type {
        STAR_BURST
    }

    @Suppress("DuplicatedCode")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FcThirdPartyData
        if (type != other.type) return false
        // Two instances with equal bytes in separate arrays are equal here, where == on arrays
        // would compare identity.
        if (!data.contentEquals(other.data)) return false
        return true
    }

    @Suppress("DuplicatedCode")
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
