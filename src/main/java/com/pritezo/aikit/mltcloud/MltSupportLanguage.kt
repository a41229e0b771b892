/*
 * One supported-language entry; only code is required, every other field nullable.
 */
package com.pritezo.aikit.mltcloud

data class MltSupportLanguage(
    val code: String,
    val name: String?,
    val targetCode: String?,
    val status: Int?,
    val sortOrder: Int?,
    val prompt: String?,
)
