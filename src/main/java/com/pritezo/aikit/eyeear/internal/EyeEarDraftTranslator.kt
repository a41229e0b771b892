/*
 * Callback-based contract for translating draft text, with the result delivered as a nullable
 * string.
 */
package com.pritezo.aikit.eyeear.internal

internal fun interface EyeEarDraftTranslator {
    fun translate(text: String, callback: (String?) -> Unit)
}
