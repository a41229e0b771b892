/*
 * Indexed translation segment whose original text is required and translation optional.
 */
package com.pritezo.aikit.eyeear.internal

internal data class NativeTranslationDraft(
    val index: Int,
    val originalText: String,
    val translatedText: String?
)
