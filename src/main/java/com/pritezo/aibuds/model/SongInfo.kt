/*
 * Immutable song record with an Int size and name, folder, path, artist and url strings.
 */
package com.pritezo.aibuds.model

data class SongInfo(
    val name: String,
    val size: Int,
    val folder: String,
    val path: String,
    val artist: String,
    val url: String
)
