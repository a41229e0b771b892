package com.pritezo.wearkit.apis.model.camera

/**
 * A video frame received from an active live camera video stream.
 *
 * The frame is JPEG-encoded and can be decoded using [android.graphics.BitmapFactory] (if needed).
 *
 * @property jpeg The image data
 * @property ptsMs The image timestamp in milliseconds
 */
class WKLiveVideoFrame(
    val jpeg: ByteArray,
    val ptsMs: Long,
)
