// Stand-in for the galvozo "par" image packer (vendor SDK, not served). It packs raw A,R,G,B pixels
// (four bytes each, as ImageUtils.getRawImageData gives them) into the device's pixel data, in this
// stand-in's own plain layout: rawToPar gives RGB565 (two bytes, little-endian) per pixel,
// rawToParv3 an alpha byte before each of those; with compress, runs of equal pixels are written
// as a count byte and the pixel once. The flags after compress are taken and not used.
package com.galvozo.abpartool

object ParTool {
    @JvmStatic
    fun rawToPar(raw: ByteArray, width: Int, height: Int, compress: Boolean, flag1: Boolean, flag2: Boolean): ByteArray? =
        pack(raw, width, height, compress, false)

    @JvmStatic
    fun rawToParv3(raw: ByteArray, width: Int, height: Int, compress: Boolean, flag1: Boolean): ByteArray? =
        pack(raw, width, height, compress, true)

    private fun pack(raw: ByteArray, width: Int, height: Int, compress: Boolean, alpha: Boolean): ByteArray? {
        val count = width * height
        if (width <= 0 || height <= 0 || raw.size < count * 4) return null
        val pixels = List(count) { i ->
            val r = raw[i * 4 + 1].toInt() and 0xFF
            val g = raw[i * 4 + 2].toInt() and 0xFF
            val b = raw[i * 4 + 3].toInt() and 0xFF
            val rgb565 = ((r shr 3) shl 11) or ((g shr 2) shl 5) or (b shr 3)
            val bytes = byteArrayOf(rgb565.toByte(), (rgb565 shr 8).toByte())
            if (alpha) byteArrayOf(raw[i * 4]) + bytes else bytes
        }
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < count) {
            var run = 1
            if (compress) {
                while (i + run < count && run < 255 && pixels[i + run].contentEquals(pixels[i])) run++
                out.write(run)
            }
            out.write(pixels[i])
            i += run
        }
        return out.toByteArray()
    }
}
