/*
 * Stands in as the media ContentProvider registered under MediaStore.AUTHORITY in the plugin
 * tests. insert numbers rows from 1, stores the values plus a "collection" key holding the target
 * Uri, and returns the row Uri. Writes the resolver opens on that Uri land in cache/media/<id>,
 * which bytes reads back. update merges values into a row, delete removes it, and query and
 * getType return null.
 */
package com.pritezo.remote_camera

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Stands in for Android's media provider in the tests: rows in memory, each with its file, which
 * the resolver's output stream writes (Robolectric's file descriptors need java.io opened).
 */
class MediaStoreStandIn : ContentProvider() {
    /**
     * A linked map keeps insertion order, and tests read it with single(), which fails unless
     * exactly one row exists.
     */
    val rows = linkedMapOf<Long, ContentValues>()
    /**
     * Lazy, because a ContentProvider has no context until it is attached, and the directory must
     * not be made any earlier.
     */
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

    fun bytes(id: Long): ByteArray = File(dir, "$id").readBytes()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count the rows present, so the first insert gets 1.
        val id = rows.size + 1L
        rows[id] = ContentValues(values).apply { put("collection", uri.toString()) }
        val row = ContentUris.withAppendedId(uri, id)
        // Each time the resolver opens the row's output stream, the supplier opens a new
        // FileOutputStream on that id's file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(File(dir, "$id")) }
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // An unknown id updates nothing and returns 0. Otherwise the given values overwrite
        // matching keys, as a later IS_PENDING 0 would.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * No rows can be queried back; tests read rows and bytes directly.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
}
