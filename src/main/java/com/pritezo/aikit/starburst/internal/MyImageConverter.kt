/*
 * Turns an image file into a headered RGB565 bitmap file sized for a configured target. convert
 * checks the target size and the input file, then holds convertLock while
 * convertToRgb565WithHeader runs, so only one conversion runs at a time. The conversion decodes a
 * subsampled bitmap, scales it uniformly to fit the target, rotates it 90 degrees and copies it to
 * RGB_565. It then writes the 70-byte header from createHeader followed by the bottom-up rows from
 * writeRgb565PixelData. Every outcome is reported through the callback with the requestId: -1000
 * for a bad size, -1001 for an unreadable input, -1002 for any conversion exception.
 */
package com.pritezo.aikit.starburst.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import com.pellanex.sdk.core.image.BaseImageConverter
import com.pellanex.sdk.core.image.ImageConvertCallback
import com.pellanex.sdk.core.image.ImageConvertConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * 自定义 图片转换转换器
 *
 * 支持外部传参：
 * - 目标尺寸（targetWidth：1~2048；targetHeight：1~2048）
 * - 输出格式（固定为：带 BMP 文件头的 rgb565）
 *
 * 支持的转换方式：
 * - RGB565
 */
class MyImageConverter(context: Context) : BaseImageConverter() {
    private val mContext: Context = context.applicationContext
    // 转换锁：保证同一时间只处理一个转换任务
    private val convertLock: Lock = ReentrantLock()
    private val mPixelBuffer: ByteBuffer = ByteBuffer.allocate(8 * 1024 * 1024) // 预分配的像素缓冲区（最大宽 × 最大高 × 2 字节）

    companion object {
        private const val TAG: String = "MyImageConverter"
        // 配置参数
        private const val DEFAULT_TARGET_FORMAT: String = "rgb565"
        private const val MAX_TARGET_WIDTH: Int = 2048
        private const val MAX_TARGET_HEIGHT: Int = 2048
        private const val LV_IMG_CF_TRUE_COLOR_16 = 0x04

        // 旋转Bitmap
        private fun rotateBitmap(original: Bitmap, rotateAngle: Float): Bitmap {
            // Any angle that is a multiple of 360 returns the same instance rather than a copy, so
            // a caller that recycles both bitmaps must check for identity first.
            if (kotlin.math.abs(rotateAngle % 360) < 0.0001f) return original

            val matrix = Matrix()
            matrix.postRotate(rotateAngle)

            // With filtering on, a 90 degree turn gives a new bitmap whose width and height are
            // swapped.
            return Bitmap.createBitmap(
                original,
                0, 0,
                original.width, original.height,
                matrix, true
            )
        }
    }

    override fun convert(
        requestId: String,
        inputFilePath: String,
        outputFilePath: String,
        config: ImageConvertConfig,
        callback: ImageConvertCallback
    ) {
        Log.i(TAG, "start convert img targetWidth=${config.targetWidth}, targetHeight=${config.targetHeight}, requestId=${requestId}")
        // 1、参数校验（目标尺寸校验）
        if (config.targetWidth > MAX_TARGET_WIDTH || config.targetHeight > MAX_TARGET_HEIGHT) {
            Log.e(TAG, "convert: invalid params, requestId=$requestId")
            callback.onFailure(requestId, -1000, "参数超出最大尺寸")
            return
        }

        if (config.targetWidth <= 0 || config.targetHeight <= 0) {
            Log.e(TAG, "convert: invalid params, requestId=$requestId")
            callback.onFailure(requestId, -1000, "参数为空（targetWidth/targetHeight不可小于等于0）")
            return
        }

        // 2、输入文件检查
        val inputFile = File(inputFilePath)
        // Both checks run before the lock is taken, so rejected requests never wait behind a
        // running conversion.
        if (!inputFile.exists() || !inputFile.canRead()) {
            Log.e(TAG, "convert: input file not exist or unreadable, path=$inputFilePath")
            callback.onFailure(requestId, -1001, "输入文件不存在或无读取权限")
            return
        }

        // 3、加锁执行转换并通知回调onSuccess/onFailure
        convertLock.lock()
        // The success and failure callbacks both run while the lock is still held. An exception
        // thrown from onSuccess is caught below, so the same request would then also get onFailure
        // with -1002.
        try {
            Log.d(TAG, "convert start: requestId=$requestId")

            // 执行RGB565转换
            convertToRgb565WithHeader(inputFile, outputFilePath, config)

            Log.d(TAG, "convert success: requestId=$requestId, output=$outputFilePath")
            callback.onSuccess(requestId, outputFilePath)
        } catch (e: Exception) {
            Log.e(TAG, "convert failed: requestId=$requestId", e)
            callback.onFailure(requestId, -1002, "转换异常：${e.message}")
        } finally {
            convertLock.unlock()
        }
    }

    // 获取默认配置
    private fun getDefaultConfig(): ImageConvertConfig {
        val config: ImageConvertConfig = ImageConvertConfig()
        config.targetWidth = 320
        config.targetHeight = 172
        return config
    }

    /**
     * 转换为RGB565（文件→文件）
     */
    @Throws(Exception::class)
    private fun convertToRgb565WithHeader(
        inputFile: File,
        outputPath: String,
        config: ImageConvertConfig
    ) {
        // 1. 采样解码
        val inputBmp = decodeSampledBitmap(inputFile, config.targetWidth, config.targetHeight)
            ?: throw Exception("解码输入图片失败（格式不支持或损坏）")

        // The output stream is opened only after decoding succeeds, so a decode failure never
        // creates the output file. A failure after that point can leave a partial file behind.
        try {
            FileOutputStream(outputPath).use { output ->
                // 缩放后旋转 90 度
                val scaledBmp = scaleBitmap(inputBmp, config)
                // The rotation comes after scaling, so the file's dimensions are the target's
                // swapped. With a 320x172 target, a matching image is written as 172 wide and 320
                // high.
                val finalBmp = rotateBitmap(scaledBmp,90f)
                // 2. 转 RGB565
                val outBmp = finalBmp.copy(Bitmap.Config.RGB_565, false)
                    ?: throw Exception("转换为 RGB565 格式失败")

                try {
                    // 3. 写 BMP-RGB565 文件头
                    val header = createHeader(outBmp.width, outBmp.height)
                    output.write(header)

                    // 4. 写像素数据
                    writeRgb565PixelData(outBmp, output)

                } finally {
                    // Both bitmaps are always new instances here, because rotating by 90 degrees
                    // never returns its input. inputBmp is recycled separately by the outer
                    // finally.
                    outBmp.recycle()
                    finalBmp.recycle()
                }
            }
        } finally {
            inputBmp.recycle()
        }
    }

    // ---------------------- 核心方法：采样解码 ----------------------
    @Throws(Exception::class)
    private fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        // 第一步：仅解码尺寸
        val opts = BitmapFactory.Options()
        // This first pass only fills outWidth and outHeight. If the bounds cannot be read, those
        // values stay non-positive, the sample size falls back to 1, and the second decode returns
        // null.
        opts.inJustDecodeBounds = true
        FileInputStream(file).use { decodeSamplerStream ->
            BitmapFactory.decodeStream(decodeSamplerStream, null, opts)
        }

        // 第二步：计算采样系数
        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight)
        // The options object is reused with the computed sample size, so the real decode skips
        // pixels at the decoder instead of loading the full image.
        opts.inJustDecodeBounds = false
        opts.inPreferredConfig = Bitmap.Config.RGB_565 // 省内存
        opts.inDither = true

        // 第三步：真正解码
        FileInputStream(file).use { imgStream ->
            return BitmapFactory.decodeStream(imgStream, null, opts)
        }
    }

    /**
     * 计算图片采样系数（inSampleSize）
     * @param options BitmapFactory.Options（需先设置inJustDecodeBounds=true获取原始尺寸）
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 采样系数（2的幂次，如1、2、4、8）
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 初始化采样系数为1（不采样）
        var inSampleSize = 1

        // 校验目标尺寸合法性
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize
        }

        // 获取图片原始宽高
        val (height: Int, width: Int) = options.outHeight to options.outWidth

        // 若原始宽高已小于目标宽高，直接返回1
        if (height <= reqHeight && width <= reqWidth) {
            return inSampleSize
        }

        // 取宽高的一半，保证采样后尺寸不小于目标
        val halfHeight = height / 2
        val halfWidth = width / 2

        // 循环计算采样系数（2的幂次）
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            // The loop keeps the largest power of two that still leaves both sides at least the
            // requested size. For 1280x688 with a 320x172 request, the halves are 640 and 344.
            // Size 2 passes (320>=320, 172>=172), size 4 fails (86<172), so 4 is returned and the
            // image decodes at 320x172.
            inSampleSize *= 2
        }

        return inSampleSize
    }

    /**
     * 缩放Bitmap（支持保持宽高比）
     * @param src 原始Bitmap
     * @param config 转换配置（包含目标宽高信息）
     * @return 缩放后的Bitmap
     */
    private fun scaleBitmap(
        src: Bitmap,
        config: ImageConvertConfig
    ): Bitmap {
        // 1. 无效保护：若targetWidth/targetHeight无效，默认缩放为原始的一半
        var targetWidth = config.targetWidth
        var targetHeight = config.targetHeight
        if (targetWidth <= 0 || targetHeight <= 0) {
            Log.w(TAG, "Invalid target size, using default scale 0.5")
            targetWidth = src.width / 2 // 默认缩放为原始的一半
            targetHeight = src.height / 2
        }

        val scaleX = targetWidth.toFloat() / src.width
        val scaleY = targetHeight.toFloat() / src.height
        // One factor is applied to both axes, so the aspect ratio is kept and the result fits
        // inside the target. For 640x480 into 320x172, the X factor is 0.5 and the Y factor is
        // about 0.358, so about 229x172 comes out.
        val finalScale = scaleX.coerceAtMost(scaleY) // 取较小的缩放比例，保持贴合目标尺寸

        // 3. 计算最终目标尺寸
        val finalWidth = (src.width * scaleX).toInt()
        val finalHeight = (src.height * scaleY).toInt()
        Log.d(TAG, "Keep aspect ratio, final size: ${finalWidth}x${finalHeight}")

        Log.d(TAG, "Original size: ${src.width}x${src.height}, Target size: ${finalWidth}x${finalHeight}")
        Log.d(TAG, "Scale factors: X=$scaleX, Y=$scaleY, Final=$finalScale")

        // 4. 无需缩放时直接返回原始Bitmap
        if (kotlin.math.abs(finalScale-1.0f) < 0.001f) {
            Log.d(TAG, "No scale needed (scale=1.0)")
            return src
        }

        // 5. 配置缩放矩阵
        val matrix = Matrix().apply {
            postScale(finalScale, finalScale)
        }

        // 6. 配置画笔（高质量缩放）
        Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        // 7. 创建缩放后的Bitmap
        val scaledBitmap = Bitmap.createBitmap(
            src,
            0,
            0,
            src.width,
            src.height,
            matrix,
            true
        )
        Log.d(TAG, "Scaled bitmap: ${scaledBitmap.width}x${scaledBitmap.height}")
        return scaledBitmap
    }

    // ---------------------- BMP RGB565 文件头（70字节，BI_BITFIELDS）----------------------
    private fun createHeader(width: Int, h: Int): ByteArray {
        // RGB565 每行像素总字节数：宽度 * 2
        val bytesPerLine = width * 2
        // 向上对齐到4的倍数（BMP 4字节对齐规则）
        val alignedBytesPerLine = ((bytesPerLine + 3) / 4) * 4
        // 像素数据总大小：对齐后行大小 * 绝对高度
        val pixelDataSize = (alignedBytesPerLine * kotlin.math.abs(h.toDouble())).toInt()
        // 总文件大小：文件头长度(70字节) + 像素数据大小
        val fileSize = 70 + pixelDataSize

        // The header is 14 file bytes, 40 info bytes and 16 mask bytes. For 172x320, a row is 344
        // bytes and already aligned, so the pixel data is 110080 bytes and the file is 110150
        // bytes.
        val buffer = ByteBuffer.allocate(70)
        // BMP stores all multi-byte fields little-endian, and the two-byte tag 0x4D42 is written
        // low byte first as 'B','M'.
        buffer.order(ByteOrder.LITTLE_ENDIAN)

        // 1. BMP文件头（14字节）
        buffer.putShort(0x4D42.toShort())       // 文件类型标识："BM"
        buffer.putInt(fileSize)                 // 文件总大小
        buffer.putInt(0)                        // 保留字段（必须0）
        buffer.putInt(70)                       // 像素数据偏移量（14+56=70）

        // 2. DIB头（V3，56字节）
        buffer.putInt(56)                       // DIB头长度（40+4掩码=56）
        buffer.putInt(width)                    // 图片宽度
        // A positive height only matches the data if writeRgb565PixelData writes the last bitmap
        // row first, which it does.
        buffer.putInt(h)                        // 图片高度（正数，像素行自下而上）
        buffer.putShort(1)                      // 颜色平面数（始终为1）
        buffer.putShort(16)                     // 每个像素位数（RGB565=16）
        // With value 3, readers take the channel layout from the masks written after the info
        // fields.
        buffer.putInt(3)                        // 压缩标识：3=BI_BITFIELDS（无压缩）
        buffer.putInt(pixelDataSize)            // 像素数据区总字节数
        // 以下4个字段为位图专用参数（无特殊使用场景，置0即可）
        buffer.putInt(0)                        // 水平分辨率：与图片无关
        buffer.putInt(0)                        // 垂直分辨率：与图片无关
        buffer.putInt(0)                        // 调色板颜色数：用默认颜色数
        buffer.putInt(0)                        // 重要颜色数：所有颜色均重要

        // 3. 颜色掩码（16字节，标准RGB565配置）
        buffer.putInt(0xF800)                   // 红色通道掩码（1111 1000 0000 0000）
        buffer.putInt(0x07E0)                   // 绿色通道掩码（0000 0111 1110 0000）
        buffer.putInt(0x001F)                   // 蓝色通道掩码（0000 0000 0001 1111）
        buffer.putInt(0x0000)                   // 透明通道掩码（RGB565无透明）

        return buffer.array()
    }

    // ---------------------- 写出 RGB565 像素 ----------------------
    private fun writeRgb565PixelData(bitmap: Bitmap, os: OutputStream) {

        val w: Int = bitmap.width
        val h: Int = bitmap.height
        val rowBytes: Int = w * 2
        // 4 字节对齐
        val lineSize: Int = (rowBytes + 3) / 4 * 4
        // For a width of 171, a row takes 342 bytes, padded to 344, so pad is 2.
        val pad: Int = lineSize - rowBytes
        val line: ByteArray = ByteArray(lineSize)

        // Rows are written from the bottom one upward, matching the positive height in the header.
        var y: Int = h - 1
        while (y >= 0) {
            var index: Int = 0
            var x: Int = 0
            while (x < w) {
                val argb: Int = bitmap.getPixel(x, y)

                val r: Int = (argb shr 16) and 0xF8
                val g: Int = (argb shr 8) and 0xFC
                val b: Int = argb and 0xF8

                // Red goes to bits 11-15, green to 5-10 and blue to 0-4. For 0xFFFF8040, r=0xF8,
                // g=0x80 and b=0x40 give 0xFC08. Only the low 16 bits are written, so the sign
                // extension from toShort does no harm.
                val value: Int = ((r shl 8) or (g shl 3) or (b ushr 3)).toShort().toInt()

                // The low byte goes first, to match the little-endian masks in the header.
                line[(index++)] = ((value and 0xFF).toByte())
                line[(index++)] = (((value ushr 8) and 0xFF).toByte())
                x++
            }
            // 填充
            if (pad > 0) {
                // The line buffer is reused for every row, so the padding is set to zero on each
                // row before writing.
                Arrays.fill(line, rowBytes, lineSize, 0.toByte())
            }
            os.write(line, 0, lineSize)
            y--
        }
    }
}
