package com.pritezo.wearkit.apis.model.camera

/**
 * An audio packet received from an active live camera video stream.
 *
 * @property data The audio samples
 * @property ptsMs The audio sample timestamp in milliseconds
 */
class WKLiveAudioPacket(
    val data: ByteArray,
    val ptsMs: Long,
)
