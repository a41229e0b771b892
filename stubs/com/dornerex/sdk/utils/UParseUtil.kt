// Stand-in for the glasses/watch vendor SDK's parse helpers (com.dornerex.sdk.utils), not served:
// the JPEG header that the device's headerless frames need (the baseline tables of ITU-T T.81
// Annex K, scaled by quality as the IJG encoder does, 4:2:0), and the day's prayer times, handed on
// to the Adhan library.
package com.dornerex.sdk.utils

import com.base.sdk.entity.apps.WmMuslimCalcParam
import com.base.sdk.entity.apps.WmMuslimPrayTime
import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.dornerex.sdk.uparser.model.JpgHeader
import java.io.ByteArrayOutputStream
import java.util.Date

class UParseUtil private constructor() {

    fun generateJpgHeader(header: JpgHeader) {
        val out = ByteArrayOutputStream()
        fun bytes(vararg values: Int) = values.forEach { out.write(it) }
        fun segment(marker: Int, body: ByteArray) {
            bytes(0xff, marker, (body.size + 2) shr 8, (body.size + 2) and 0xff)
            out.write(body)
        }
        bytes(0xff, 0xd8)
        segment(0xe0, byteArrayOf(0x4a, 0x46, 0x49, 0x46, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0))
        val scale = header.quality.coerceIn(1, 100).let { if (it < 50) 5000 / it else 200 - it * 2 }
        val dqt = ByteArrayOutputStream()
        listOf(LUMA_Q, CHROMA_Q).forEachIndexed { id, table ->
            dqt.write(id)
            ZIGZAG.forEach { dqt.write(((table[it] * scale + 50) / 100).coerceIn(1, 255)) }
        }
        segment(0xdb, dqt.toByteArray())
        val w = header.width
        val h = header.height
        segment(0xc0, byteArrayOf(8, (h shr 8).toByte(), h.toByte(), (w shr 8).toByte(), w.toByte(),
            3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1))
        val dht = ByteArrayOutputStream()
        HUFFMAN.forEach { (tableClassAndId, counts, values) ->
            dht.write(tableClassAndId)
            counts.forEach { dht.write(it) }
            values.forEach { dht.write(it) }
        }
        segment(0xc4, dht.toByteArray())
        segment(0xda, byteArrayOf(3, 1, 0, 2, 0x11, 3, 0x11, 0, 0x3f, 0))
        header.header = out.toByteArray()
    }

    /** Fajr, sunrise, Dhuhr, Asr, Maghrib and Isha of the day, with the ids PrayRemind uses. */
    fun getMuslimPrayTimes(param: WmMuslimCalcParam): List<WmMuslimPrayTime> {
        val methods = CalculationMethod.values()
        val method = methods[param.calculateType.timeCalculateType.coerceIn(0, methods.size - 1)]
        val parameters = method.parameters
        parameters.madhab = if (param.calculateType.juristicMethodType == 1) Madhab.HANAFI else Madhab.SHAFI
        val times = PrayerTimes(Coordinates(param.latitude, param.longitude),
            DateComponents.from(Date(param.timeMillis)), parameters)
        return listOf(0 to times.fajr, 1 to times.sunrise, 2 to times.dhuhr, 3 to times.asr,
            5 to times.maghrib, 6 to times.isha).map { (id, date) -> WmMuslimPrayTime(id, date.time) }
    }

    companion object {
        private val instance = UParseUtil()

        @JvmStatic
        fun getInstance(): UParseUtil = instance

        private val LUMA_Q = intArrayOf(
            16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99)
        private val CHROMA_Q = IntArray(64) { 99 }.also {
            intArrayOf(17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 0, 47, 66).forEachIndexed { i, v ->
                if (v != 0) it[(i / 4) * 8 + i % 4] = v
            }
        }

        /** The natural-order index of each position in zigzag order. */
        private val ZIGZAG = IntArray(64).also { order ->
            var n = 0
            for (sum in 0..14) {
                val rows = if (sum % 2 == 0) (minOf(sum, 7) downTo maxOf(0, sum - 7))
                else (maxOf(0, sum - 7)..minOf(sum, 7))
                for (row in rows) order[n++] = row * 8 + (sum - row)
            }
        }

        private fun hex(text: String) = text.chunked(2).map { it.toInt(16) }

        /** DC luminance, AC luminance, DC chrominance, AC chrominance: class and id, counts, values. */
        private val HUFFMAN = listOf(
            Triple(0x00, hex("00010501010101010100000000000000"), (0..11).toList()),
            Triple(0x10, hex("0002010303020403050504040000017d"), hex(
                "01020300041105122131410613516107227114328191a1082342b1c11552d1f0" +
                "2433627282090a161718191a25262728292a3435363738393a43444546474849" +
                "4a535455565758595a636465666768696a737475767778797a83848586878889" +
                "8a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5" +
                "c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8" +
                "f9fa")),
            Triple(0x01, hex("00030101010101010101010000000000"), (0..11).toList()),
            Triple(0x11, hex("00020102040403040705040400010277"), hex(
                "000102031104052131061241510761711322328108144291a1b1c109233352f0" +
                "156272d10a162434e125f11718191a262728292a35363738393a434445464748" +
                "494a535455565758595a636465666768696a737475767778797a828384858687" +
                "88898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3" +
                "c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8" +
                "f9fa"))
        )
    }
}
