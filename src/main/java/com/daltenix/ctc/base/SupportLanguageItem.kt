/*
 * One supported-language entry; every field defaults to null so partial data still constructs, and
 * @JvmField exposes fields to Java.
 */
package com.daltenix.ctc.base

data class SupportLanguageItem(
    @JvmField val id: Long? = null,
    @JvmField val type: String? = null,
    @JvmField val code: String? = null,
    @JvmField val name: String? = null,
    @JvmField val targetCode: String? = null,
    @JvmField val prompt: String? = null,
    @JvmField val status: Int? = null,
    @JvmField val sortOrder: Int? = null,
    @JvmField val remark: String? = null
)
