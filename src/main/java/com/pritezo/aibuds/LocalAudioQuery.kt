/*
 * Reads the audio rows in the device's external MediaStore collection, sorted case-insensitively
 * by title key, and turns each into a string-keyed map for the caller. query owns the cursor and
 * hands each row to toSong, which filters and shapes it. Rows without a path containing ".mp3" and
 * a slash are dropped.
 */
package com.pritezo.aibuds

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.MediaStore

object LocalAudioQuery {
    fun query(resolver: ContentResolver): List<Map<String, Any>> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ARTIST,
        )
        val songs = mutableListOf<Map<String, Any>>()

        resolver.query(
            collection,
            projection,
            null,
            null,
            "${MediaStore.Audio.Media.TITLE_KEY} COLLATE NOCASE ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position: 0 is _ID, 1 DATA, 2 SIZE and 3 ARTIST, matching
                // the projection order, so reordering the projection shifts every field.
                val path = cursor.getString(1)
                val size = cursor.getLong(2)
                val artist = cursor.getString(3)
                val uri = ContentUris
                    .withAppendedId(collection, cursor.getLong(0))
                    .toString()
                val song = toSong(path, size, artist, uri)
                if (song != null) {
                    songs += song
                }
            }
        }

        return songs
    }

    internal fun toSong(
        path: String?,
        size: Long,
        artist: String?,
        uri: String,
    ): Map<String, Any>? {
        // Requiring a slash guarantees that the name and folder split below has text on both
        // sides.
        if (path == null || !path.contains(".mp3") || !path.contains('/')) {
            return null
        }

        // For /music/a.mp3 this gives name a.mp3 and folder /music, and a null artist becomes an
        // empty string.
        return mapOf(
            "name" to path.substringAfterLast('/'),
            "folder" to path.substringBeforeLast('/'),
            "path" to path,
            "size" to size,
            "artist" to (artist ?: ""),
            "url" to uri,
        )
    }
}
