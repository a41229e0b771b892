/*
 * Builds a dial bin by appending encoded images to one list and controls to another, where each
 * control points at its first image by position. Every add method reads images.size before
 * appending, so an image's id always equals its index in images. Bitmaps pass through encodeImage,
 * which resizes, rotates by header.rotate and then encodes them as BMP or PAR depending on
 * header.platform. The size helpers estimate the finished OTA file, and result() wraps the same
 * header and lists into an FcDialBin.
 */
package com.pritezo.wearkit.apis.util.dial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.graphics.createBitmap
import com.galvozo.abpartool.ParTool
import com.pritezo.wearkit.apis.util.dial.bin.FcDialBin
import com.pritezo.wearkit.apis.util.dial.bin.FcDialControl
import com.pritezo.wearkit.apis.util.dial.bin.FcDialFont
import com.pritezo.wearkit.apis.util.dial.bin.FcDialHeader
import com.pritezo.wearkit.apis.util.dial.bin.FcDialImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.round

/**
 * FC 系表盘 bin 构建器：控件目录 + 图片条目列表，可编码为设备 OTA 载荷。
 */
class FcDialPack(
    val header: FcDialHeader
) {

    companion object {
        /**
         * The 14-byte file header plus the 56-byte info header, which is also the pixel data
         * offset.
         */
        const val BMP_HEADER_SIZE = 70

        /** Platform 4 图片的压缩类型（PAR v3 编码） */
        const val PLATFORM4_COMPRESS_TYPE = 1
        const val NO_COMPRESS_TYPE = 0

        /** 帧动画 mult 最多 10 帧 */
        const val MULT_FRAME_MAX = 10

        /** 弹幕动画帧少于 3 帧时不写入动画帧 */
        const val DANMU_ANIM_MIN_FRAMES = 3

        /**
         * compress_type=5 使用的 BMP：文件头(14) + 信息头(56)，
         * 像素为 alpha 预乘后的 RGB565，自下而上逐行写入，每行补齐到 4 字节
         */
        fun encodeBmp(bitmap: Bitmap): ByteArray {
            val w = bitmap.width
            val h = bitmap.height
            // Each row takes 2 bytes per pixel, padded to 4 bytes. For w=3 that is 6 bytes padded
            // to 8, the same as (4/2)*4.
            val rowFull = ((w + 1) / 2) * 4 * h
            // rowFull is a multiple of 4, so 70+rowFull ends 2 bytes past a 4-byte boundary. Those
            // 2 zeroed bytes are left at the end of the buffer.
            val fileSize = ((BMP_HEADER_SIZE + rowFull + 3) and 3.inv())

            val buf = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN)
            buf.put('B'.code.toByte()).put('M'.code.toByte())
            // The 'BM' signature, file size, reserved, pixel offset and info-header size make up
            // the 14-byte file header.
            buf.putInt(fileSize).putInt(0).putInt(BMP_HEADER_SIZE).putInt(56)
            buf.putInt(w).putInt(h)
            // 1 plane, 16 bits per pixel and compression 3 (bit-field masks), followed by the
            // pixel data size.
            buf.putShort(1).putShort(16).putInt(3).putInt(rowFull)
            repeat(4) { buf.putInt(0) }
            // The red, green and blue masks match the RGB565 layout, and the alpha mask is 0.
            buf.putInt(0xF800).putInt(0x07E0).putInt(0x001F).putInt(0)

            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

            // A positive height in the header marks bottom-up rows, so the last bitmap row is
            // written first.
            for (y in h - 1 downTo 0) {
                for (x in 0 until w) {
                    val argb = pixels[y * w + x]
                    val a = argb ushr 24
                    // Premultiplying by alpha makes transparent pixels black. For 0x80FF0000, r =
                    // 255*128/255 = 128, which gives msb 0x80 and lsb 0x00.
                    val r = ((argb ushr 16) and 0xFF) * a / 255
                    val g = ((argb ushr 8) and 0xFF) * a / 255
                    val b = (argb and 0xFF) * a / 255
                    // The low byte holds the top 5 bits of blue and the low 3 bits of green's 6.
                    // The high byte holds the top 5 bits of red and the top 3 bits of green.
                    // Opaque white gives 0xFF 0xFF.
                    val lsb = (b shr 3) or ((g shl 3) and 0xE0)
                    val msb = (r and 0xF8) or (g shr 5)
                    buf.put(lsb.toByte()).put(msb.toByte())
                }
                if (w % 2 != 0) buf.putShort(0)
            }
            return buf.array()
        }

        /**
         * Converts each ARGB pixel into 4 bytes ordered A, R, G, B, which is the input that
         * ParTool receives in encodePar.
         */
        fun toRawBytes(bitmap: Bitmap): ByteArray {
            val n = bitmap.width * bitmap.height
            val px = IntArray(n)
            bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val b = ByteArray(n * 4)
            var i = 0
            var j = 0
            while (j < n) {
                val p = px[j]
                b[i++] = (p ushr 24).toByte()
                b[i++] = (p ushr 16).toByte()
                b[i++] = (p ushr 8).toByte()
                b[i++] = p.toByte()
                j++
            }
            return b
        }

        /** 播放间隔按 50ms 为单位换算，最大 255；无有效间隔时为 20 */
        fun playIntervalToCode(playIntervalMs: Int): Int {
            if (playIntervalMs <= 0) return 20
            // For example, 120 ms gives 2, and 20000 ms gives 400, which is capped at 255.
            return (playIntervalMs / 50).coerceAtMost(255)
        }

        internal fun danMuSpeedCode(walkSpeed: Float): Int {
            // For example, 100 gives 5 and 1000 gives 50, which is capped at 20. Halfway quotients
            // round to the even integer.
            return round(walkSpeed / 20f).toInt().coerceIn(1, 20)
        }

        internal fun fitCenter(source: Bitmap, width: Int, height: Int): Bitmap {
            // Uses the larger ratio, so the source covers the whole target and any overflow is cut
            // equally on both sides. A 200x100 source in a 100x100 target stays at scale 1, left
            // is -50, and 50 px are lost on each side.
            val scale = maxOf(
                width.toFloat() / source.width,
                height.toFloat() / source.height
            )
            val drawW = source.width * scale
            val drawH = source.height * scale
            val left = (width - drawW) / 2f
            val top = (height - drawH) / 2f

            val result = createBitmap(width, height)
            val canvas = Canvas(result)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val dst = RectF(left, top, left + drawW, top + drawH)
            canvas.drawBitmap(source, null, dst, paint)
            return result
        }

        private fun align4(value: Int): Int = (value + 3) and 3.inv()
    }

    val controls = ArrayList<FcDialControl>()
    val images = ArrayList<FcDialImage>()
    val fonts = ArrayList<FcDialFont>()

    /**
     * An unsupported platform throws here, in the constructor, before any image is added.
     */
    private val primaryCompressType: Int = when (header.platform) {
        3 -> 5
        4 -> PLATFORM4_COMPRESS_TYPE
        else -> throw UnsupportedOperationException("不支持的平台类型: ${header.platform}")
    }

    /**
     * Used for danmu images. Code 2 makes encodeImage call encodePar with transparency on.
     */
    private val secondaryCompressType: Int = when (header.platform) {
        3, 4 -> 2
        else -> throw UnsupportedOperationException("不支持的平台类型: ${header.platform}")
    }

    fun addBackground(bitmap: Bitmap) {
        val imgIdx = images.size
        images += createImage(imgIdx, bitmap)
        controls += FcDialControl(
            index = controls.size,
            controlType = 0,
            subType = 0,
            resourceId = imgIdx
        )
    }

    fun addDanMu(bitmap: Bitmap, y: Int, walkSpeed: Float, ltr: Boolean, animFrames: List<Bitmap> = emptyList()) {
        // Frame lists shorter than 3 or longer than 255 are dropped completely, and only the base
        // image is kept.
        val frames = if (animFrames.size in DANMU_ANIM_MIN_FRAMES..255) animFrames else emptyList()
        val imgIdx = images.size
        images += createSecondaryImage(imgIdx, bitmap)
        // The frames come right after the base image, at imgIdx+1 onward, so the control finds
        // them through resourceId and number.
        for (frame in frames) {
            images += createSecondaryImage(images.size, frame)
        }
        controls += FcDialControl(
            index = controls.size,
            controlType = 7,
            subType = 53,
            y = y.coerceIn(0, 0xFFFF),
            resourceId = imgIdx,
            align = if (ltr) 1 else 0,
            speed = danMuSpeedCode(walkSpeed),
            number = frames.size
        )
    }

    fun addMult(bitmaps: List<Bitmap>, playIntervalMs: Int) {
        // Frames past the tenth are discarded silently. An empty list adds neither an image nor a
        // control.
        val frames = bitmaps.take(MULT_FRAME_MAX)
        if (frames.isEmpty()) return
        val imgIdx = images.size
        for (bmp in frames) {
            images += createImage(images.size, bmp)
        }
        controls += FcDialControl(
            index = controls.size,
            controlType = 7,
            subType = 0,
            resourceId = imgIdx,
            speed = playIntervalToCode(playIntervalMs),
            number = frames.size
        )
    }

    fun addPreview(bitmap: Bitmap, width: Int, height: Int) {
        val imgIdx = images.size
        // When width or height differ from the bitmap, encodeImage first runs fitCenter to that
        // size.
        images += createImage(imgIdx, bitmap, width, height)
        controls += FcDialControl(
            index = controls.size,
            controlType = 6,
            subType = 1,
            resourceId = imgIdx
        )
    }

    fun addVideo(aviBytes: ByteArray, width: Int, height: Int) {
        val imgIdx = images.size
        // The AVI bytes are stored as given, skipping the resizing, rotation and encoding applied
        // to other images.
        images += FcDialImage(
            id = imgIdx,
            colorType = 0x0E,
            compressType = 8,
            width = width,
            height = height,
            data = aviBytes
        )
        controls += FcDialControl(
            index = controls.size,
            controlType = 7,
            subType = 50,
            resourceId = imgIdx,
            speed = 1,
            number = 0
        )
    }

    private fun createSecondaryImage(index: Int, bitmap: Bitmap): FcDialImage {
        val encoded = encodeImage(bitmap, secondaryCompressType, bitmap.width, bitmap.height)
        return FcDialImage(
            id = index,
            colorType = 0x0E,
            compressType = secondaryCompressType,
            width = encoded.width,
            height = encoded.height,
            data = encoded.data
        )
    }

    private fun createImage(
        index: Int,
        bitmap: Bitmap,
        width: Int = bitmap.width,
        height: Int = bitmap.height
    ): FcDialImage {
        // For platform 3 this encodes BMP (type 5), and for platform 4 it encodes PAR v3 (type 1).
        val encoded = encodeImage(bitmap, primaryCompressType, width, height)
        return FcDialImage(
            id = index,
            colorType = 0x0E,
            compressType = primaryCompressType,
            width = encoded.width,
            height = encoded.height,
            data = encoded.data
        )
    }

    class EncodedImage(val data: ByteArray, val width: Int, val height: Int)

    private fun encodeImage(
        bitmap: Bitmap,
        compressType: Int,
        width: Int,
        height: Int
    ): EncodedImage {
        /**
         * Only the intermediate bitmaps made here are recycled in finally. The caller's source
         * bitmap is never recycled.
         */
        var workBitmap = bitmap
        var fitted: Bitmap? = null
        var rotated: Bitmap? = null
        try {
            if (bitmap.width != width || bitmap.height != height) {
                fitted = fitCenter(bitmap, width, height)
                workBitmap = fitted
            }

            val rotatedBitmap = rotate(workBitmap)
            // The identity check keeps the finally block from recycling workBitmap when rotate
            // returned it unchanged.
            if (rotatedBitmap !== workBitmap) {
                rotated = rotatedBitmap
            }

            val data = when (compressType) {
                1, 2 -> encodePar(rotatedBitmap, compressType == 2)
                5 -> encodeBmp(rotatedBitmap)
                else -> throw IllegalArgumentException("Bitmap 不支持 CompressType: $compressType")
            }
            // Dimensions are taken after rotation, so a quarter turn swaps width and height in the
            // stored image.
            return EncodedImage(data, rotatedBitmap.width, rotatedBitmap.height)
        } finally {
            fitted?.takeIf { !it.isRecycled }?.recycle()
            rotated?.takeIf { !it.isRecycled }?.recycle()
        }
    }

    private fun encodePar(bitmap: Bitmap, transparent: Boolean): ByteArray {
        val raw = toRawBytes(bitmap)
        val result = when (header.platform) {
            3 -> ParTool.rawToPar(raw, bitmap.width, bitmap.height, transparent, false, false)
            4 -> ParTool.rawToParv3(raw, bitmap.width, bitmap.height, transparent, false)
            else -> throw UnsupportedOperationException("不支持的平台类型: ${header.platform}")
        }
        // ParTool returning null becomes an IllegalStateException, which aborts the add call in
        // progress.
        return result ?: error("PAR 编码失败: ${bitmap.width}x${bitmap.height}")
    }

    private fun rotate(source: Bitmap): Bitmap {
        if (header.rotate == 0) return source
        val matrix = Matrix().apply {
            // header.rotate counts quarter turns, so a value of 1 rotates by 90 degrees and 2
            // rotates by 180.
            postRotate(header.rotate * 90f)
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * 估算 OTA 文件总大小：固定部分 + 每张图片按 4 字节对齐后的数据长度。
     */
    fun estimatedOtaSize(): Int {
        var size = 40224
        for (image in images) {
            // Each image is counted after padding to 4 bytes, so 10 bytes of data count as 12.
            // Only image data is added to the two fixed amounts.
            size += align4(image.data.size)
        }
        size += 1028
        return size
    }

    fun remainingAlignedPayloadBytes(dialMaxBytes: Long): Long {
        val remaining = dialMaxBytes - estimatedOtaSize()
        // A zero or negative value is returned as it is, which shows how far the estimate exceeds
        // the limit.
        if (remaining <= 0) return remaining
        // Rounds down to a multiple of 4. With no images, a limit of 50003 minus 41252 is 8751,
        // which becomes 8748.
        return remaining - (remaining % 4)
    }

    fun result(): FcDialBin {
        // Passes the builder's own list instances, not snapshots taken at this point.
        return FcDialBin(
            header = header,
            controls = controls,
            images = images,
            fonts = fonts
        )
    }
}
