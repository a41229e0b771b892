/*
 * Response wrapper around a language list; every field is nullable and defaults to null.
 */
package com.daltenix.ctc.base

data class SupportLanguagesResult(
    @JvmField val code: Int? = null,
    @JvmField val success: Boolean? = null,
    @JvmField val data: List<SupportLanguageItem>? = null,
    @JvmField val message: String? = null,
    @JvmField val timestamp: Long? = null
)
