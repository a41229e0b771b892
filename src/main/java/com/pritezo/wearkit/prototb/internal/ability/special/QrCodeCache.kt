package com.pritezo.wearkit.prototb.internal.ability.special

import android.content.Context
import java.io.File
import org.json.JSONObject
import timber.log.Timber

/**
 * Persistent local cache for synced QR contents.
 *
 * JSON format:
 * ```
 * { "<type>\u0000<name>": { "hash": <int>, "content": "<string>" }, ... }
 * ```
 *
 * Entries are keyed by the full `(type, name)` pair joined by [SEPARATOR]. An entry with an empty
 * name may also be stored under the bare type key; it is read as a fallback and dropped when the
 * entry is written or removed.
 *
 * Layout per device:
 * `filesDir/wearkit_pb/qr_<sanitizedAddress>_<cacheFileName>.json`
 *
 * Cache writes are best-effort: any IO failure is logged but never thrown.
 */
internal class QrCodeCache(private val cacheFile: File) {

    constructor(context: Context, deviceAddress: String, cacheFileName: String) : this(
        File(context.filesDir, "wearkit_pb/qr_${sanitizeAddress(deviceAddress)}_$cacheFileName.json")
    )

    /** Cached content for [type]/[name], or empty when none or when the cached hash differs from [hash]. */
    @Synchronized
    fun getContent(type: Int, name: String, hash: Int): String {
        val entry = getEntry(type, name) ?: return ""
        // A missing or non-numeric hash reads as Int.MIN_VALUE. Any mismatch means the cached
        // content does not belong to this hash, so empty is returned.
        if (entry.optInt(KEY_HASH, Int.MIN_VALUE) != hash) {
            return ""
        }
        return entry.optString(KEY_CONTENT, "")
    }

    private fun getEntry(type: Int, name: String): JSONObject? {
        val direct = root.optJSONObject(buildKey(type, name))
        if (direct != null) {
            return direct
        }
        if (name.isEmpty()) {
            return root.optJSONObject(type.toString())
        }
        return null
    }

    @Synchronized
    fun putEntry(type: Int, name: String, hash: Int, content: String) {
        val entry = JSONObject()
            .put(KEY_HASH, hash)
            .put(KEY_CONTENT, content)
        root.put(buildKey(type, name), entry)
        if (name.isEmpty()) {
            root.remove(type.toString())
        }
        dirty = true
    }

    @Synchronized
    fun remove(type: Int, name: String) {
        val removed = root.remove(buildKey(type, name)) != null
        val removedLegacy = name.isEmpty() && root.remove(type.toString()) != null
        // Removing an absent key leaves dirty unchanged, so the next flush skips the disk write.
        if (removed || removedLegacy) {
            dirty = true
        }
    }

    /** Persist any pending mutations to disk. No-op when nothing changed since last flush. */
    @Synchronized
    fun flush() {
        if (!dirty) return
        try {
            val parent = cacheFile.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            // The whole JSON is written to a sibling .tmp file and then renamed over the target,
            // so a failed write leaves the previous file in place.
            val tmp = File(parent, "${cacheFile.name}.tmp")
            tmp.writeText(root.toString(), Charsets.UTF_8)
            // renameTo can fail while the target exists, so the fallback deletes the target and
            // renames again.
            if (!tmp.renameTo(cacheFile)) {
                cacheFile.delete()
                tmp.renameTo(cacheFile)
            }
            // This is reached only when nothing threw. After a failure dirty stays true and the
            // next flush writes again.
            dirty = false
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).w(e, "flush qr cache failed")
        }
    }

    private val root: JSONObject by lazy { readFile() }
    private var dirty: Boolean = false

    private fun readFile(): JSONObject {
        if (!cacheFile.isFile) return JSONObject()
        return try {
            JSONObject(cacheFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).w(e, "parse qr cache failed, reset")
            JSONObject()
        }
    }

    companion object {
        const val LOG_TAG = "Pb#QrCode"
        const val KEY_HASH = "hash"
        const val KEY_CONTENT = "content"
        const val SEPARATOR = '\u0000'

        /** Build the JSON-object key for a `(type, name)` pair. */
        fun buildKey(type: Int, name: String): String {
            return "$type$SEPARATOR$name"
        }

        /** Strip non-alphanumeric characters; ensure non-empty file name segment. */
        fun sanitizeAddress(address: String): String {
            val cleaned = address.replace(Regex("[^A-Za-z0-9]"), "")
            return if (cleaned.isEmpty()) "unknown" else cleaned
        }
    }
}
