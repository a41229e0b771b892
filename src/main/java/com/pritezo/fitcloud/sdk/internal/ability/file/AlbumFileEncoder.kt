/*
 * Builds an album file from one image. The file is a 64-byte header followed by three RGB565
 * layers sized by the device, dial and album parts of FcAlbumShape. The source is decoded once,
 * then scaled and corner-masked per layer by scaleAndRound and converted by encodeRgb565. Each
 * layer is written as a row-offset table from getLayerOffsetTable followed by its pixel rows. The
 * addresses in the header and tables only hold if layers are appended in device, dial, album
 * order.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlbumShape
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object AlbumFileEncoder {

    /**
     * Returns the header, then for each layer its offset table and its pixels, with the 4-byte
     * size prefix that encodeRgb565 adds removed.
     */
    @Throws(IOException::class)
    fun encodeAlbum(context: Context, shape: FcAlbumShape, src: Uri): ByteArray {
        val deviceWidth = shape.device.width
        val deviceHeight = shape.device.height
        val deviceCorners = shape.device.corners
        val dialWidth = shape.dial.width
        val dialHeight = shape.dial.height
        val dialCorners = shape.dial.corners
        val albumWidth = shape.album.width
        val albumHeight = shape.album.height
        val albumCorners = shape.album.corners

        // Size fields are 2-byte little-endian values from toBytes, so each dimension must fit a
        // signed Short.
        val deviceWidthBytes = toBytes(DATA_BYTES_LENGTH_SHORT, deviceWidth)
        val deviceHeightBytes = toBytes(DATA_BYTES_LENGTH_SHORT, deviceHeight)
        val dialWidthBytes = toBytes(DATA_BYTES_LENGTH_SHORT, dialWidth)
        val dialHeightBytes = toBytes(DATA_BYTES_LENGTH_SHORT, dialHeight)
        val albumWidthBytes = toBytes(DATA_BYTES_LENGTH_SHORT, albumWidth)
        val albumHeightBytes = toBytes(DATA_BYTES_LENGTH_SHORT, albumHeight)

        //header
        val header = ByteArray(ALBUM_HEADER_LENGTH)

        // A layer takes (height+1)*4 offset bytes plus width*2 bytes per row. For example, a
        // 240x280 device layer starting at 64 ends at 64 + 1124 + 134400 = 135588, which is where
        // the dial layer begins.
        val deviceLayerDataAddress = ALBUM_HEADER_LENGTH + (deviceHeight + 1) * 4 + (deviceWidth * 2) * deviceHeight
        val dialLayerDataAddress = deviceLayerDataAddress + (dialHeight + 1) * 4 + (dialWidth * 2) * dialHeight

        // u8[4] Album flag : 'T' 'B' 'U' 'I'
        header[0] = 0x54.toByte()
        header[1] = 0x42.toByte()
        header[2] = 0x55.toByte()
        header[3] = 0x49.toByte()

        /*Page size
        u16 : width
        u16 : height*/
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_SHORT, deviceWidth), 0, header, 4, 2)
        // The type field below is written big-endian, unlike the other fields; header bytes 34–63
        // stay zero as allocated.
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_SHORT, deviceHeight), 0, header, 6, 2)
        //u16 : type
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_SHORT, 1, ByteOrder.BIG_ENDIAN), 0, header, 8, 2)

        // u16 background page resolution
        System.arraycopy(deviceWidthBytes, 0, header, 10, 2)
        System.arraycopy(deviceHeightBytes, 0, header, 12, 2)
        // u32 background picture address
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_INT, ALBUM_HEADER_LENGTH), 0, header, 14, 4)
        // u16 icon label resolution
        System.arraycopy(dialWidthBytes, 0, header, 18, 2)
        System.arraycopy(dialHeightBytes, 0, header, 20, 2)
        //u32 icon label picture address
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_INT, deviceLayerDataAddress), 0, header, 22, 4)
        //u16 cover picture resolution
        System.arraycopy(albumWidthBytes, 0, header, 26, 2)
        System.arraycopy(albumHeightBytes, 0, header, 28, 2)
        //u32 Cover picture address
        System.arraycopy(toBytes(DATA_BYTES_LENGTH_INT, dialLayerDataAddress), 0, header, 30, 4)

        // Each table's first entry points just past the table itself, which is the same place the
        // addresses above place the layer's pixels.
        val deviceLayerOffsetTable = getLayerOffsetTable(deviceWidth, deviceHeight, ALBUM_HEADER_LENGTH)
        val dialLayerOffsetTable = getLayerOffsetTable(dialWidth, dialHeight, deviceLayerDataAddress)
        val albumLayerOffsetTable = getLayerOffsetTable(albumWidth, albumHeight, dialLayerDataAddress)

        // use closes the stream once decoding ends; the one decoded bitmap feeds all three layers
        // and is recycled after the last.
        val bitmap = context.contentResolver.openInputStream(src).use { BitmapFactory.decodeStream(it) }
        val deviceData = encodeRgb565(scaleAndRound(bitmap, deviceWidth, deviceHeight, deviceCorners))
        val dialData = encodeRgb565(scaleAndRound(bitmap, dialWidth, dialHeight, dialCorners))
        val albumData = encodeRgb565(scaleAndRound(bitmap, albumWidth, albumHeight, albumCorners))
        bitmap.recycle()

        // Flattens the per-row 4-byte entries into one contiguous table.
        val deviceElement = ArrayList<Byte>()
        deviceLayerOffsetTable.forEach { item ->
            deviceElement.addAll(item.toList())
        }

        var byteArray: ByteArray

        byteArray = header + deviceElement.toByteArray()
        // Skips encodeRgb565's width/height prefix, since the header already holds the sizes.
        byteArray += deviceData.copyOfRange(4, deviceData.size)

        val dialElement = ArrayList<Byte>()
        dialLayerOffsetTable.forEach { item ->
            dialElement.addAll(item.toList())
        }

        byteArray += dialElement.toByteArray()
        byteArray += dialData.copyOfRange(4, dialData.size)

        val albumElement = ArrayList<Byte>()
        albumLayerOffsetTable.forEach { item ->
            albumElement.addAll(item.toList())
        }

        byteArray += albumElement.toByteArray()
        byteArray += albumData.copyOfRange(4, albumData.size)

        return byteArray
    }

    /**
     * Stretches each axis separately to exactly width x height, so the aspect ratio is not kept.
     * It first draws an opaque round rect of radius corners, and SRC_IN then keeps image pixels
     * only inside that shape, leaving the corners fully transparent.
     */
    private fun scaleAndRound(bitmap: Bitmap, width: Int, height: Int, corners: Int): Bitmap {
        // 计算缩放比例
        val scaleX = width.toFloat() / bitmap.width
        val scaleY = height.toFloat() / bitmap.height

        // 创建缩放矩阵
        val matrix = Matrix().apply {
            postScale(scaleX, scaleY)
        }

        // 创建缩放后的Bitmap
        val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        // 创建一个新的Bitmap用于绘制圆角
        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // 在新的Bitmap上绘制圆角矩形
        val canvas = Canvas(resultBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

        // 设置裁剪区域为圆角矩形
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, corners.toFloat(), corners.toFloat(), paint)

        // 应用裁剪模式
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        // 绘制缩放后的Bitmap
        canvas.drawBitmap(scaledBitmap, 0f, 0f, paint)

        // 回收缩放后的临时Bitmap
        if (scaledBitmap !== bitmap) scaledBitmap.recycle()

        return resultBitmap
    }

    /**
     * Writes a little-endian width/height prefix, then each pixel row by row as 2 bytes in
     * big-endian RGB565. Pixels with zero alpha become 00 00, and partial alpha is dropped rather
     * than blended.
     */
    @Throws(IOException::class)
    private fun encodeRgb565(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val imageData = ByteArrayOutputStream()
        val bufferSize = DATA_BYTES_LENGTH_SHORT

        // 写入页面头信息，使用小端序
        imageData.write(width and 0xFF)
        imageData.write((width ushr 8) and 0xFF)
        imageData.write(height and 0xFF)
        imageData.write((height ushr 8) and 0xFF)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = bitmap.getPixel(x, y)
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val a = Color.alpha(color)

                if (a == 0) {
                    // 透明像素
                    imageData.write(0)
                    imageData.write(0)
                } else {
                    // 不透明或半透明像素，保持大端序
                    val buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.BIG_ENDIAN)
                    // The top 5 bits of red go to bits 15–11, the top 6 of green to bits 10–5 and
                    // the top 5 of blue to bits 4–0; for example, (255, 128, 0) gives 0xF800 |
                    // 0x0400 = 0xFC00, written FC 00.
                    buffer.putShort(((r and 0b11111000 shl 8) or (g and 0b11111100 shl 3) or (b shr 3)).toShort())
                    imageData.write(buffer.array())
                }
            }
        }
        return imageData.toByteArray()
    }

    /**
     * Two-byte values pass through a hex string and toShort(16), which throws
     * NumberFormatException outside the Short range. Four-byte values use putInt directly, and
     * both default to little-endian.
     */
    private fun toBytes(typeSize: Int, x: Int, byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return if (typeSize == DATA_BYTES_LENGTH_SHORT) {
            ByteBuffer.allocate(DATA_BYTES_LENGTH_SHORT).order(byteOrder).putShort(x.toString(16).toShort(16)).array()
        } else {
            ByteBuffer.allocate(typeSize).order(byteOrder).putInt(x).array()
        }
    }

    /**
     * Gives height+1 little-endian entries, where entry i is startAddress + 4*(height+1) +
     * width*2*i, so the last one equals the layer's end. For example, width 2, height 2 and start
     * 64 give entries 76, 80 and 84.
     */
    private fun getLayerOffsetTable(width: Int, height: Int, startAddress: Int): List<ByteArray> {
        val outFactor = ArrayList<ByteArray>()
        for (i in 0..height) {
            val index = startAddress + 4 * (height + 1) + (width * 2) * i
            val pixelIdByte: ByteArray = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(index)
                .array()
            outFactor.add(pixelIdByte)
        }
        return outFactor
    }

    /**
     * The header size, also written at bytes 14–17 as the background layer's address.
     */
    private const val ALBUM_HEADER_LENGTH = 64
    private const val DATA_BYTES_LENGTH_SHORT = 2
    private const val DATA_BYTES_LENGTH_INT = 4
}
