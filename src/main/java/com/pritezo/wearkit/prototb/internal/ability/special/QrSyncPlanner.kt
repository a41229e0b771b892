package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.base.utils.substringMaxBytes
import timber.log.Timber

/**
 * Pure-function planner that turns a desired `Map<key, content>` plus a device-reported
 * snapshot into a deterministic list of [WriteOp] entries. Clear ops are ordered before
 * write ops.
 *
 * [typeToWKKey] resolves a device slot type to its standard WeKit key; [wkKeyToType] is the
 * inverse lookup used to write a standard entry back to its slot. A type is a custom slot when
 * `(type and 0xFF) == CUSTOM_TYPE_MARKER`.
 */
internal object QrSyncPlanner {

    /** Lower 8 bits of every custom-slot type. (type and 0xFF) == CUSTOM_TYPE_MARKER marks a custom entry. */
    const val CUSTOM_TYPE_MARKER = 100

    /** Maximum content size in bytes; desired content is truncated to this before hashing. */
    const val MAX_CONTENT_BYTES = 511

    /** Maximum custom-slot name size in bytes. */
    const val MAX_NAME_BYTES = 31

    const val LOG_TAG = "Pb#QrCode"

    /**
     * Compute the content hash used by both the desired snapshot (cache) and the device
     * snapshot. Empty content hashes to `0`.
     */
    fun contentHash(content: String): Int {
        if (content.isEmpty()) return 0
        return content.hashCode()
    }

    /**
     * Build the desired snapshot keyed by `PrimaryKey(type, name)` from the caller's input map.
     *
     * Strategy:
     * - Pre-compute [wkKeys]: the WeKit keys of every non-custom type the device reported.
     * - Those keys map back to slot types via [wkKeyToType], with name=''.
     * - Everything else goes into a custom slot: `type = (customIndex shl 8) or CUSTOM_TYPE_MARKER`
     *   and `name = key` (capped at [MAX_NAME_BYTES] bytes).
     * - Content is capped at [MAX_CONTENT_BYTES] bytes; empty values are still kept.
     */
    fun buildDesiredMap(
        map: Map<String, String>,
        deviceItems: List<DeviceItem>,
        customIndex: Int,
        typeToWKKey: (Int) -> String?,
        wkKeyToType: (String) -> Int?,
    ): Map<PrimaryKey, String> {
        val wkKeys = LinkedHashSet<String>().apply {
            for (item in deviceItems) {
                if (!isCustomType(item.type)) {
                    val wkKey = typeToWKKey(item.type)
                    if (wkKey != null) add(wkKey)
                }
            }
        }
        val out = LinkedHashMap<PrimaryKey, String>()
        val seenCustomNames = HashMap<PrimaryKey, String>()
        for ((key, value) in map) {
            // A null from substringMaxBytes becomes empty content, which planWriteOps turns into a
            // clear.
            val content = value.substringMaxBytes(MAX_CONTENT_BYTES) ?: ""
            // Only WeKit keys of non-custom types the device reported count as standard. Any other
            // key goes to a custom slot named after the key, even a key typeToWKKey knows.
            if (key in wkKeys) {
                val slotType = wkKeyToType(key)
                if (slotType != null) {
                    out[PrimaryKey(slotType, "")] = content
                }
                // A standard key whose slot type wkKeyToType cannot resolve is dropped here, not
                // moved to a custom slot.
                continue
            }
            val name = key.substringMaxBytes(MAX_NAME_BYTES) ?: ""
            // With customIndex 3 the type is (3 shl 8) or 100 = 868, whose low byte is 100.
            val customKey = PrimaryKey((customIndex shl 8) or CUSTOM_TYPE_MARKER, name)
            val prev = seenCustomNames.put(customKey, key)
            if (prev != null) {
                // After truncation two distinct inputs collapsed to the same slot key, so only the last one survives.
                Timber.tag(LOG_TAG).w("qr custom name collision, '%s' overwrites '%s' (name='%s')", key, prev, name)
            }
            out[customKey] = content
        }
        return out
    }

    /**
     * Produce the ordered list of [WriteOp] entries for one sync run.
     *
     * Plan covers:
     * - Every desired entry, with `alreadyMatched = true` when the device hash equals the
     *   desired content hash.
     * - Every custom or WeKit-known device entry that the desired snapshot does NOT keep, as a
     *   clear (content = "").
     */
    fun planWriteOps(
        desired: Map<PrimaryKey, String>,
        deviceItems: List<DeviceItem>,
        typeToWKKey: (Int) -> String?,
    ): List<WriteOp> {
        // Pre-size the snapshot map to avoid rehashing.
        val expected = ((deviceItems.size / 0.75f) + 1f).toInt().coerceAtLeast(16)
        // With 30 items the capacity is 30 / 0.75 + 1 = 41. Below 12 items the floor of 16
        // applies. If the device reports the same (type, name) twice, the last item wins.
        val deviceMap = LinkedHashMap<PrimaryKey, DeviceItem>(expected)
        for (item in deviceItems) {
            deviceMap[PrimaryKey(item.type, item.name)] = item
        }
        val clearOps = ArrayList<WriteOp>()
        val writeOps = ArrayList<WriteOp>()
        for ((desiredKey, desiredContent) in desired) {
            // A desired key the device does not report has a null hash and is never marked
            // matched, even for empty content.
            addOp(clearOps, writeOps, desiredKey.type, desiredKey.name, desiredContent, deviceMap[desiredKey]?.hash)
        }
        for (item in deviceItems) {
            val itemKey = PrimaryKey(item.type, item.name)
            if (itemKey in desired) continue
            if (!isCustomType(item.type) && typeToWKKey(item.type) == null) {
                // Neither custom nor WeKit-known: leave the slot alone.
                continue
            }
            // A slot that already reports hash 0 counts as matched, since empty content hashes to
            // 0.
            addOp(clearOps, writeOps, item.type, item.name, content = "", existingHash = item.hash)
        }
        // Every clear comes before every write. Each group keeps its insertion order: desired
        // entries first, then device entries that are not kept.
        return clearOps + writeOps
    }

    // Clears go to clearOps, writes to writeOps.
    private fun addOp(clearOps: ArrayList<WriteOp>, writeOps: ArrayList<WriteOp>, type: Int, name: String, content: String, existingHash: Int?) {
        val desiredHash = contentHash(content)
        val matched = existingHash != null && existingHash == desiredHash
        val op = WriteOp(type, name, content, matched)
        // Empty desired content also lands in clearOps, so an empty input value is planned as a
        // clear of its slot.
        if (content.isEmpty()) clearOps += op else writeOps += op
    }

    /**
     * The native `name` field on a QR entry is meaningful only for custom slots. Standard
     * WeKit slots always carry `name=""` regardless of what the device reports.
     */
    fun resolveName(type: Int, name: String): String {
        return if (isCustomType(type)) name else ""
    }

    /**
     * Returns the user-supplied name for custom slots, otherwise the WeKit key of [type]
     * (`null` when [typeToWKKey] does not know it).
     */
    fun resolveKey(type: Int, name: String, typeToWKKey: (Int) -> String?): String? {
        return if (isCustomType(type)) name else typeToWKKey(type)
    }

    /** Custom-slot type for [customIndex]: the index in the upper bits, [CUSTOM_TYPE_MARKER] in the low byte. */
    fun buildCustomType(customIndex: Int): Int = (customIndex shl 8) or CUSTOM_TYPE_MARKER

    /** True when [type] belongs to the custom-slot range. */
    fun isCustomType(type: Int): Boolean = (type and 0xFF) == CUSTOM_TYPE_MARKER

    /**
     * Composite key for a single QR slot: device-side `type` (lower 8 bits encode
     * built-in vs custom) paired with `name` (empty for built-ins, user-supplied for custom).
     */
    data class PrimaryKey(val type: Int, val name: String)

    /** A single clear or write operation on the device. */
    data class WriteOp(val type: Int, val name: String, val content: String, val alreadyMatched: Boolean) {
        val isCustomType: Boolean get() = QrSyncPlanner.isCustomType(type)
        val isCustomEmpty: Boolean get() = QrSyncPlanner.isCustomType(type) && content.isEmpty()
        val contentHash: Int get() = QrSyncPlanner.contentHash(content)
    }

    /** One device-reported snapshot row. */
    data class DeviceItem(val type: Int, val name: String, val hash: Int)
}
