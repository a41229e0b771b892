/*
 * Decodes a dial shape from the key data of a protocol packet. Because the object implements
 * RxJava Function, it can be passed straight to map on a stream of packets.
 */
package com.pritezo.wearkit.fitcloud.util

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.functions.Function

internal object ShapeParser : Function<FcProtocolPacket, FcShape> {

    override fun apply(t: FcProtocolPacket): FcShape {
        return parseShape(t)
    }

    fun parseShape(packet: FcProtocolPacket): FcShape {
        val data = packet.keyData ?: throw FcFormatException(packet)
        // The parser reads up to index 6, so it needs at least 7 bytes. A null or shorter payload
        // throws FcFormatException.
        if (data.size < 7) throw FcFormatException(packet)
        var index = 0
        index++//index 0 is skipped
        val shapeType = data[index].toInt() and 0xFF//index 1
        index++
        val width = BytesUtil.bytes2Int(data, index, 2, true)//index 2-3
        index += 2
        val height = BytesUtil.bytes2Int(data, index, 2, true)//index 4-5
        index += 2
        val radius = data[index].toInt() and 0xFF//index 6
        // Type 0 gives a rectangle with width 200, height 240 and radius 30 from bytes such as
        // those values. Any other type gives a circle built from width alone, and height and
        // radius are ignored.
        if (shapeType == 0) {
            return FcShape.createRectangle(width, height, radius)
        } else {
            return FcShape.createCircle(width)
        }
    }
}
