/*
 * Outcome of one BT init callback, as judged by StarBurstInitCallbackGate.
 */
package com.pritezo.aikit.starburst

internal enum class StarBurstInitCallbackResult {
    FIRST_SUCCESS,
    FIRST_FAILURE,
    RECOVERED_SUCCESS,
    IGNORED
}
