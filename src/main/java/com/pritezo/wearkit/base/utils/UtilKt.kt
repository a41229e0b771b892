@file:JvmName("UtilKt")

package com.pritezo.wearkit.base.utils

import android.os.Build
import java.util.Locale
import java.util.zip.CRC32
import timber.log.Timber

fun ByteArray?.matchOrNull(size: Int): ByteArray? {
    return if (this != null && this.size == size) this else null
}

/**
 * Falls back to a zero-filled array of the requested size.
 */
fun ByteArray?.matchOrDefault(size: Int): ByteArray {
    return if (this != null && this.size == size) this else ByteArray(size)
}

/**
 * Zero-pads the tail; size must not be smaller than this array or arraycopy throws.
 */
fun ByteArray.increaseSizeTo(size: Int): ByteArray {
    val newBytes = ByteArray(size)
    System.arraycopy(this, 0, newBytes, 0, this.size)
    return newBytes
}

/**
 * size must not exceed this array's length or arraycopy throws.
 */
fun ByteArray.reduceSizeTo(size: Int): ByteArray {
    val newBytes = ByteArray(size)
    System.arraycopy(this, 0, newBytes, 0, size)
    return newBytes
}

/**
 * Split text into chunks where each chunk’s UTF-8 byte length ≤ [maxBytesPerChunk].
 * Does not split surrogate pairs or break a single BMP character across chunks.
 */
fun chunkUtf8(text: String, maxBytesPerChunk: Int): List<String> {
    // Empty input yields one empty chunk rather than an empty list.
    if (text.isEmpty()) return listOf("")
    val result = mutableListOf<String>()
    var s = text
    while (s.isNotEmpty()) {
        val part = s.substringMaxBytes(maxBytesPerChunk).orEmpty()
        // Stops when not even one character fits, such as maxBytesPerChunk <= 0 or a surrogate
        // pair with fewer than 4 bytes allowed; the remaining text is dropped.
        if (part.isEmpty()) break
        result.add(part)
        s = s.substring(part.length)
    }
    return result.ifEmpty { listOf("") }
}

/**
 * Trim a filename to a maximum UTF-8 byte length while keeping it recognizable.
 *
 * Strategy:
 * - If [maxBytes] <= 0: return empty.
 * - If full name already fits: return as is.
 * - Split name and extension; compute an 8-hex CRC based on the ORIGINAL full name (stable short tag).
 * - Prefer keeping: [head][CRC(8)][extension]
 * - If that doesn't fit: try [head][extension]
 * - Else: truncate the remainder (tail part), e.g. [CRC(8)] or a safe substring of extension.
 *
 * @return Trimmed filename (UTF-8 byte length <= [maxBytes]). May be empty if [maxBytes] is 0.
 */
fun String.fileNameMaxBytes(maxBytes: Int): String {
    if (maxBytes <= 0) return ""

    val utf8 = Charsets.UTF_8
    if (this.toByteArray(utf8).size <= maxBytes) return this

    val dotIndex = lastIndexOf('.')
    val hasExt = dotIndex > 0 // exclude leading dot like ".bashrc"
    val name = if (hasExt) substring(0, dotIndex) else this
    val ext = if (hasExt) substring(dotIndex) else ""

    val extBytes = ext.toByteArray(utf8).size

    // Compute 8-hex CRC32 based on the original full filename.
    fun crc32Hex(s: String): String {
        val crc = CRC32()
        crc.update(s.toByteArray(utf8))
        var v = crc.value // 0..0xFFFFFFFF
        var out = java.lang.Long.toHexString(v)
        // For example, 0xABC becomes "00000abc", keeping the tag exactly 8 characters.
        if (out.length < CRC_HEX_LENGTH) out = out.padStart(CRC_HEX_LENGTH, '0')
        return out
    }
    val crcTag = crc32Hex(this)

    // 1) Prefer: head + CRC + ext
    if (extBytes + CRC_HEX_LENGTH <= maxBytes) {
        // "photo_holiday.jpeg" (18 bytes) with maxBytes 16 gives headMax 3 and the result "pho" +
        // 8 hex + ".jpeg".
        val headMax = maxBytes - CRC_HEX_LENGTH - extBytes
        // The head may come in under headMax when a multibyte character would straddle the limit.
        val head = name.substringMaxBytes(headMax).orEmpty()
        return head + crcTag + ext
    }

    // 2) Fallback: head + ext
    if (hasExt && extBytes <= maxBytes) {
        val headMax = maxBytes - extBytes
        val head = name.substringMaxBytes(headMax).orEmpty()
        return head + ext
    }

    // 3) Truncate remainder (tail part): CRC or extension
    var out = ""
    when {  //Truncate remainder
        CRC_HEX_LENGTH <= maxBytes -> {
            // Prefer keeping CRC as much as possible: CRC + extPrefix
            val extPart = ext.substringMaxBytes(maxBytes - CRC_HEX_LENGTH).orEmpty()
            out = crcTag + extPart
        }
        ext.isNotEmpty() -> {
            // Keep extension prefix only
            out = ext.substringMaxBytes(maxBytes).orEmpty()
        }
        else -> {
            // Worst case: keep first characters of CRC
            out = crcTag.substringMaxBytes(maxBytes).orEmpty()
        }
    }
    return out
}

/**
 * Returns a new string consisting of the leading characters of this string,
 * whose UTF-8 encoded byte length does not exceed [maxBytes].
 *
 * - Does not truncate inside a surrogate pair.
 * - If [maxBytes] <= 0, returns an empty string.
 *
 * Note:
 * - Byte budget is UTF-8 aware:
 *   - 1–3 bytes for BMP chars (excluding surrogates): U+0000..U+007F = 1, ..U+07FF = 2, else 3
 *   - 4 bytes for supplementary code points (valid surrogate pair)
 */
fun String?.substringMaxBytes(max: Int): String? {
    if (this == null) return null
    if (max <= 0) return ""

    var bytes = 0
    var i = 0
    val n = this.length

    while (i < n) {
        val c = this[i]
        val isPair = c.isHighSurrogate() && (i + 1 < n) && this[i + 1].isLowSurrogate()
        val need = when {
            isPair -> 4
            c.code < 0x80 -> 1
            c.code < 0x800 -> 2
            // Matches toByteArray, which encodes an unpaired surrogate as a single '?'.
            c.isSurrogate() -> 1   // lone surrogate, counted as 1 byte
            else -> 3   // BMP minus surrogates
        }
        if (bytes + need > max) break
        bytes += need
        i += if (isPair) 2 else 1
    }
    // "a€😀" with max 4 gives "a€": that uses 1 + 3 bytes, and the pair needing 4 more is left out.
    return if (i == n) this else substring(0, i)
}


/**
 * Roughly estimate whether the system is HarmonyOS5
 */
fun isHarmonyOS5(): Boolean {
    return try {
        // A hidden platform class reached by reflection; any failure makes the result false.
        val getMethod = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
        val harmonyVersion = getMethod.invoke(null, "hw_sc.build.os.version", "")?.toString() ?: ""
        val emuiVersion = getMethod.invoke(null, "ro.build.version.emui", "")?.toString() ?: ""
        Timber.tag("Util").i("harmonyVersion=$harmonyVersion,  emuiVersion=$emuiVersion")
        when {
            // When the Harmony version property is set, it alone decides the result.
            harmonyVersion.isNotEmpty() -> harmonyVersion.startsWith("5.")
            else -> {
                val version = Build.DISPLAY.lowercase(Locale.getDefault())
                Timber.tag("Util").i("display=$version")
                version.contains("system") && version.contains("104.5")
            }
        }
    } catch (e: Exception) {
        Timber.tag("Util").w(e)
        false
    }
}

/**
 * Eight hex digits of CRC32; they are ASCII, so each costs one byte of budget.
 */
private const val CRC_HEX_LENGTH = 8
