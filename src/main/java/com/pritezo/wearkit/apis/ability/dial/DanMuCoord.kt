package com.pritezo.wearkit.apis.ability.dial

/**
 * A DanMu position on the screen, packed into one Int: either an absolute pixel value, or a
 * place relative to the screen ([relative]): an anchor ([START], [END] or [CENTER]) and a pixel
 * offset from it. [resolveX] and [resolveY] turn either into the pixel where the image starts.
 */
object DanMuCoord {

    /** At the left (top) edge. */
    const val START = 1

    /** At the right (bottom) edge. */
    const val END = 2

    /** In the middle. */
    const val CENTER = 3

    private const val RELATIVE_FLAG = 0x40000000

    /** The absolute pixel [value] (0 or more). */
    @JvmStatic
    fun absolute(value: Int): Int = value and (RELATIVE_FLAG - 1)

    /** [offset] pixels (-32768..32767) from the [anchor]. */
    @JvmStatic
    @JvmOverloads
    fun relative(anchor: Int, offset: Int = 0): Int =
        RELATIVE_FLAG or ((anchor and 0xFF) shl 16) or (offset and 0xFFFF)

    @JvmStatic
    fun isRelative(coord: Int): Boolean = coord and RELATIVE_FLAG != 0

    /** The left pixel of an image [imageWidth] wide placed at [coord] on a screen [screenWidth] wide. */
    @JvmStatic
    fun resolveX(coord: Int, screenWidth: Int, imageWidth: Int): Int = resolve(coord, screenWidth, imageWidth)

    /** The top pixel of an image [imageHeight] high placed at [coord] on a screen [screenHeight] high. */
    @JvmStatic
    fun resolveY(coord: Int, screenHeight: Int, imageHeight: Int): Int = resolve(coord, screenHeight, imageHeight)

    private fun resolve(coord: Int, screen: Int, image: Int): Int {
        if (!isRelative(coord)) return coord
        val anchor = (coord shr 16) and 0xFF
        val offset = (coord and 0xFFFF).toShort().toInt()
        return when (anchor) {
            END -> screen - image - offset
            CENTER -> (screen - image) / 2 + offset
            else -> offset
        }
    }
}
