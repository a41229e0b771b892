/*
 * Trims the input, drops one leading "data:" prefix, then trims again.
 */
package com.daltenix.eyeEar.helpers

fun stripDataPrefix(raw: String): String {
    return raw.trim().removePrefix("data:").trim()
}
