/*
 * Result of parsing one native draft: a draft, a failure holding its cause, or ignored.
 */
package com.pritezo.aikit.eyeear.internal

internal sealed class NativeDraftParseResult {
    data class Draft(val value: NativeTranslationDraft) : NativeDraftParseResult()
    data class Failure(val error: Throwable) : NativeDraftParseResult()
    object Ignored : NativeDraftParseResult()
}
