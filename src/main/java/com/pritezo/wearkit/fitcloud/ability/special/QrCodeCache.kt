package com.pritezo.wearkit.fitcloud.ability.special

import android.content.Context
import java.io.File
import org.json.JSONObject
import timber.log.Timber

/**
 * File cache of QR code contents keyed by type, stored as a single JSON file.
 * Cached content is considered valid only while the stored token matches [token].
 */
class QrCodeCache internal constructor(
    private val cacheFile: File,
    private val token: String,
) {

    /** `context.filesDir/wearkit_fc/qr_<normalized-address>_<cacheFileName>.json`. */
    constructor(
        context: Context,
        deviceAddress: String,
        cacheFileName: String,
        token: String,
    ) : this(
        File(context.filesDir, "wearkit_fc/qr_${normalizeAddress(deviceAddress)}_$cacheFileName.json"),
        token
    )

    /**
     * Lazily loaded from [cacheFile] on first access and kept in memory afterwards.
     */
    private val root: JSONObject by lazy { readFromFile() }

    /**
     * Stays true if a write throws, so the next flush retries; a flush with no changes since the
     * last successful one writes nothing.
     */
    private var dirty = false

    @Synchronized
    fun getContent(type: Int): String {
        // An unknown type, or content dropped on token mismatch, reads as an empty string, not
        // null.
        return root.optString(type.toString(), "")
    }

    @Synchronized
    fun setContent(type: Int, content: String) {
        // The token is stamped on every write so that the next load accepts the file; content
        // saved under another token is dropped by readFromFile.
        root.put(TOKEN_KEY, token)
        root.put(type.toString(), content)
        dirty = true
    }

    /**
     * Persists unsaved changes atomically (write to a sibling tmp file, then
     * rename over the target).
     */
    @Synchronized
    fun flush() {
        if (!dirty) return
        try {
            val parent = cacheFile.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            // The temporary file sits in the same directory, so the rename stays within one
            // directory.
            val tmp = File(parent, cacheFile.name + ".tmp")
            tmp.writeText(root.toString(), Charsets.UTF_8)
            // renameTo can fail when the target already exists, so the target is deleted and the
            // rename tried again.
            if (!tmp.renameTo(cacheFile)) {
                cacheFile.delete()
                tmp.renameTo(cacheFile)
            }
            dirty = false
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "flush qr cache failed")
        }
    }

    private fun readFromFile(): JSONObject {
        // A missing file means an empty cache, not an error.
        if (!cacheFile.isFile) return JSONObject()
        val obj = try {
            JSONObject(cacheFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "parse qr cache failed, reset")
            return JSONObject()
        }
        // Content stored under a different token is discarded.
        return if (obj.optString(TOKEN_KEY) == token) {
            obj
        } else {
            Timber.tag(TAG).i("qr cache token mismatch, discard")
            JSONObject()
        }
    }

    companion object {
        private const val TAG = "Fc#QrCodeCache"

        private const val TOKEN_KEY = "_token"

        /** Removes every non-alphanumeric character; falls back to `unknown` when nothing remains. */
        fun normalizeAddress(address: String): String =
            address.replace(Regex("[^A-Za-z0-9]"), "").ifEmpty { "unknown" }
    }
}
