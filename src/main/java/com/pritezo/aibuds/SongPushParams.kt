/*
 * Carries a free-space count, a song list that defaults to null when omitted, and a request flag.
 */
package com.pritezo.aibuds

data class SongPushParams(
    val freeSpace: Long,
    val songs: List<String>? = null,
    val isRequest: Boolean
)
