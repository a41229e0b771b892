/*
 * Streams camera images to the connected device as JPEG payloads. onImage throttles images to the
 * chosen frame rate, encodes them and passes them to submitJpeg. submitJpeg keeps only the newest
 * unsent JPEG and starts a send when none is running. Each finished send checks for a newer JPEG
 * and sends it. Sending, the pending slot and the byte and frame statistics are guarded by one
 * lock, and start and stop switch sendAllowed to open or close the whole path.
 */
package com.pritezo.wearkit.prototb.internal.ability.base.preview

import android.graphics.Point
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.apis.util.camera.PreviewImageEncoder
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.builtin.Payload
import com.pritezo.wearkit.prototb.internal.operation.UnitPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

/**
 * JPEG preview streaming.
 *
 * - Frames are throttled to the target FPS and encoded to JPEG
 * - Only one frame is sent at a time; while sending, only the latest frame is kept
 */
internal class JpegPreviewSender(
    private val connector: PbConnector,
    private val previewSize: Point,
) : PreviewController {

    /**
     * Set only after the start packet completes, so images that arrive earlier are ignored.
     */
    @Volatile
    private var sendAllowed = false
    /**
     * Read and written in onImage without the lock.
     */
    private var lastFrameTime = 0L
    private var sending = false
    private var sendSubscription: Disposable? = null
    private var pendingJpeg: ByteArray? = null
    @Volatile private var fps = DEFAULT_FPS
    @Volatile private var jpegQuality = 80
    private var statsStartTime = 0L
    private var totalBytes = 0L
    private var frameCount = 0L
    private val lock = Any()

    override fun start(quality: Int): Completable {
        // Clean up any previous session before starting.
        stop()

        val targetFps = fpsFor(quality)
        val targetQuality = qualityFor(quality)
        Timber.tag(TAG).i(
            "start jpeg preview, quality=%d, fps=%d, size=%dx%d, jpegQuality=%d",
            quality,
            targetFps,
            previewSize.x,
            previewSize.y,
            targetQuality,
        )
        fps = targetFps
        jpegQuality = targetQuality

        // If the start packet fails, the Completable errors before the enable step, so sendAllowed
        // stays false.
        return connector.sendPacketOperation(
            ProtocolPacket(6, 3, null),
        ).andThen(Completable.fromAction {
            synchronized(lock) {
                sendAllowed = true
                resetStats()
            }
        })
    }

    override fun onData(type: Int, data: ByteArray) {}

    override fun onImage(image: WKImageProxy) {
        if (!sendAllowed) return

        val now = System.currentTimeMillis()
        // At 12 fps the interval is 1000 / 12 = 83 ms, so an image arriving 50 ms after the last
        // accepted one is skipped.
        val frameInterval = 1000L / fps
        if (now - lastFrameTime < frameInterval) return
        // The time is recorded before encoding, so an image whose encoding returns null still uses
        // up its slot.
        lastFrameTime = now

        val jpeg = PreviewImageEncoder.toJpeg(image, previewSize, jpegQuality) ?: return
        submitJpeg(jpeg)
    }

    /**
     * A summary is logged only when at least one frame was sent in this session, because
     * statsStartTime is set on the first send.
     */
    override fun stop() {
        synchronized(lock) {
            if (sendAllowed && statsStartTime > 0) {
                logSummary("stop")
            }
            sendAllowed = false
            pendingJpeg = null
            sending = false
            // Disposing runs the doFinally block below, which clears sending and then returns
            // early because sendAllowed is already false.
            sendSubscription?.dispose()
            sendSubscription = null
            lastFrameTime = 0
            resetStats()
        }
    }

    private fun submitJpeg(jpeg: ByteArray) {
        synchronized(lock) {
            if (!sendAllowed) return
            // A newer JPEG replaces any unsent one, so at most one waits while a send is in
            // flight.
            pendingJpeg = jpeg
            sendPending()
        }
    }

    private fun sendPending() {
        // Called only while holding the lock, from submitJpeg or from the doFinally of the
        // previous send.
        if (sending || !sendAllowed) return
        val jpeg = pendingJpeg ?: return
        pendingJpeg = null
        sending = true

        val payload = Payload(jpeg, key = 4)
        sendSubscription = connector.sendOperationCompletable(
            UnitPacketOperation(payload)
        )
            .doOnComplete { recordSent(jpeg) }
            .doFinally {
                synchronized(lock) {
                    sending = false
                    sendSubscription = null
                    if (!sendAllowed) return@doFinally
                    if (pendingJpeg != null) sendPending()
                }
            }
            .subscribe(
                { },
                SendErrorHandler,
            )
    }

    private fun resetStats() {
        statsStartTime = 0L
        totalBytes = 0L
        frameCount = 0L
    }

    private fun recordSent(jpeg: ByteArray) {
        synchronized(lock) {
            totalBytes += jpeg.size
            frameCount++
            logSent(jpeg.size)
        }
    }

    private fun logSent(size: Int) {
        val now = System.currentTimeMillis()
        if (statsStartTime == 0L) {
            statsStartTime = now
        }
        // For the first sent frame the elapsed time is 0 and is raised to 1 ms to avoid dividing
        // by zero.
        val elapsedMs = (now - statsStartTime).coerceAtLeast(1L)
        val avgFps = frameCount * 1000.0 / elapsedMs
        // Example: 51200 bytes over 2000 ms gives 50 KB / 2000 × 1000 = 25 kb/s.
        val avgSpeedKBps = totalBytes / 1024.0 / elapsedMs * 1000.0

        Timber.tag(TAG).i(
            "sent: bytes=%d, realFps=%.1f, speed=%.1f kb/s, frames=%d",
            size,
            avgFps,
            avgSpeedKBps,
            frameCount,
        )
    }

    private fun logSummary(label: String) {
        val elapsedMs = (System.currentTimeMillis() - statsStartTime).coerceAtLeast(1L)
        val avgFps = frameCount * 1000.0 / elapsedMs
        val avgSpeedKBps = totalBytes / 1024.0 / elapsedMs * 1000.0
        Timber.tag(TAG).i(
            "summary(%s): avgFps=%.1f, avgSpeed=%.1f kb/s, frames=%d, totalBytes=%d, elapsed=%dms",
            label,
            avgFps,
            avgSpeedKBps,
            frameCount,
            totalBytes,
            elapsedMs,
        )
    }

    companion object {
        private const val TAG = "JpegPreview"
        private const val DEFAULT_FPS = 30

        // BLE connections use lower frame rates and JPEG qualities.
        fun fpsFor(level: Int): Int {
            // A positive test value overrides the table and is clamped to 1 to 30.
            val testFps = WKCameraAbility.TEST_FPS
            if (testFps > 0) {
                return testFps.coerceIn(1, 30)
            }
            if (PbSDK.BLE_CONNECTION) {
                // Example: level 2 over BLE gives 12 fps, while an unknown level without BLE falls
                // back to 25.
                return when (level) {
                    1 -> 8
                    2 -> 12
                    3 -> 15
                    else -> 10
                }
            }
            return when (level) {
                1 -> 20
                2 -> 25
                3 -> 30
                else -> 25
            }
        }

        /**
         * Uses the same override and lookup pattern as fpsFor, with test values clamped to 1 to
         * 100. Level 3 without BLE gives 90.
         */
        fun qualityFor(level: Int): Int {
            val testJpegQuality = WKCameraAbility.TEST_JPEG_QUALITY
            if (testJpegQuality > 0) {
                return testJpegQuality.coerceIn(1, 100)
            }
            if (PbSDK.BLE_CONNECTION) {
                return when (level) {
                    1 -> 30
                    2 -> 50
                    3 -> 70
                    else -> 60
                }
            }
            return when (level) {
                1 -> 50
                2 -> 70
                3 -> 90
                else -> 80
            }
        }
    }

    /**
     * Failures are only logged, because doFinally already resets the send state.
     */
    private object SendErrorHandler : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.tag(TAG).w(error, "JPEG send failed")
        }
    }
}
