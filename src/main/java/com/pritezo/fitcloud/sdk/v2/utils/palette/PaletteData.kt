package com.pritezo.fitcloud.sdk.v2.utils.palette

/**
 * A picture with at most 256 colours: [palette] holds the colours (0xRRGGBB), [colorIndexes] one
 * index into it per pixel, row after row.
 */
class PaletteData(val palette: IntArray, val colorIndexes: ByteArray) {
    val size: Int get() = palette.size
}

/**
 * A logo picture, one [PaletteData] per frame ([frameCount] of them, [frameDelay] milliseconds
 * apart), each [width] x [height].
 */
class ImageData(
    val width: Int,
    val height: Int,
    val frameDelay: Int,
    val palettes: List<PaletteData>,
) {
    val frameCount: Int get() = palettes.size
}
