package com.pritezo.aikit.starburst.internal

/**
 * Trims first, so "location_required" with surrounding spaces still maps. Other intents pass
 * through trimmed.
 */
internal fun normalizeStarBurstIntent(intent: String): String {
    val trimmed = intent.trim()
    return if (trimmed == "location_required") "location.query" else trimmed
}

/** Submits trimmed, non-blank text; returns false when it is blank or the request throws. */
internal fun submitStarBurstText(
    text: String,
    requestByText: (String) -> Unit,
): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    return runCatching { requestByText(trimmed) }.isSuccess
}
