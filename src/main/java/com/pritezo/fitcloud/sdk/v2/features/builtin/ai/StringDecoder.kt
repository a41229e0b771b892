package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

/**
 * The texts of [HealthGuidanceGenerator] are kept in their encoded form in this rebuild: this
 * decoder hands each one back unchanged, so nothing hidden is decoded.
 */
internal object StringDecoder {
    fun decode(s: String): String = s
}
