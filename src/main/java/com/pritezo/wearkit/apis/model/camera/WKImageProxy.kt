package com.pritezo.wearkit.apis.model.camera

import java.nio.ByteBuffer

/** One camera frame in YUV 4:2:0: the Y, U and V [planes]. */
interface WKImageProxy {
    val width: Int
    val height: Int

    /** The clockwise rotation that makes the frame upright. */
    val rotationDegrees: Int
    val isFrontCamera: Boolean
    val planes: Array<WKImagePlane>
}

/** One plane of a [WKImageProxy]. */
interface WKImagePlane {
    val buffer: ByteBuffer
    val rowStride: Int
    val pixelStride: Int
}
