package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.camera.WKImagePlane
import com.pritezo.wearkit.apis.model.camera.WKImageProxy

import java.nio.ByteBuffer

/**
 * [WKImageProxy] over YUV bytes coming from Flutter. When no separate V plane is given,
 * [uBytes] holds interleaved chroma and is split into U and V planes.
 */
internal class FlutterYuvImageProxy(
    override val width: Int,
    override val height: Int,
    override val rotationDegrees: Int,
    override val isFrontCamera: Boolean,
    yBytes: ByteArray,
    uBytes: ByteArray,
    vBytes: ByteArray?,
) : WKImageProxy {
    override val planes: Array<WKImagePlane>

    private class Plane(
        override val buffer: ByteBuffer,
        override val rowStride: Int,
        override val pixelStride: Int,
    ) : WKImagePlane

    init {
        val u: ByteArray
        val v: ByteArray
        // A given V plane is wrapped as it is, without copying.
        if (vBytes != null) {
            u = uBytes
            v = vBytes
        } else {
            // Interleaved chroma: even bytes go to U, odd bytes to V.
            val count = (width / 2) * (height / 2)
            // For 640x480 the count is 320*240 = 76800, which reads uBytes up to index 153599. Odd
            // sizes are truncated by width/2 and height/2.
            val uArr = ByteArray(count)
            val vArr = ByteArray(count)
            for (i in 0 until count) {
                uArr[i] = uBytes[2 * i]
                // If the last odd byte is missing, V takes the last byte. uBytes still needs at
                // least 2*count-1 bytes, or the U read throws.
                vArr[i] = if (2 * i + 1 < uBytes.size) uBytes[2 * i + 1] else uBytes[uBytes.size - 1]
            }
            u = uArr
            v = vArr
        }
        // All planes assume tightly packed rows: the Y stride is width, the chroma stride is
        // width/2, and every pixel stride is 1.
        planes = arrayOf(
            Plane(ByteBuffer.wrap(yBytes), width, 1),
            Plane(ByteBuffer.wrap(u), width / 2, 1),
            Plane(ByteBuffer.wrap(v), width / 2, 1),
        )
    }
}
