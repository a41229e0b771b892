/*
 * Cached DNS addresses with the wall-clock millisecond time they expire.
 */
package com.daltenix.eyeEar.helpers.task

import java.net.InetAddress

data class MluoDnsCacheEntry(
    val addresses: List<InetAddress>,
    val expiresAtMs: Long
)
