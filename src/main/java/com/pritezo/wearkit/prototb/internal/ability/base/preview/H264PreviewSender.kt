/*
 * Streams camera frames to the device as H.264. start sends an H264 head packet and then, if no
 * stop or start has bumped the session in between, creates the native encoder and sets running.
 * onImage throttles frames to the target fps and takes a token from FrameQueue, then encodes
 * outside lock. It forwards the result to onData, which enqueues the frame, and sendNextFrame
 * sends whatever pollFrame hands out. Each send callback accounts for the frame and pumps the next
 * one. stop invalidates the session, resets the queue, disposes the in-flight send and closes the
 * encoder. Queue, session, stats and send state are guarded by lock, while encoder calls are
 * serialized on the encoder object's own monitor.
 */
package com.pritezo.wearkit.prototb.internal.ability.base.preview

import android.graphics.Point
import android.os.SystemClock
import com.shenju.cameracapturer.FrameData
import com.shenju.cameracapturer.OSIJni
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.builtin.Payload
import com.pritezo.wearkit.prototb.internal.operation.UnitPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._H264Head
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * H264 preview streamer with fps throttling, a send queue
 * (see [FrameQueue]) and performance logs.
 */
internal class H264PreviewSender(
        private val connector: PbConnector,
        private val previewSize: Point,
) : PreviewController {

    companion object {
        private const val TAG = "H264Preview"

        /** Frame rate used until [start] sets one. */
        private const val DEFAULT_FPS = 30

        /**
         * Quality 1 to 3 picks a rate and any other value falls back to a default; BLE rates are
         * lower. For example, quality 2 gives 12 fps over BLE and 25 otherwise. A positive
         * TEST_FPS wins and is clamped to 1..30, so 60 becomes 30.
         */
        fun fpsFor(quality: Int): Int {
            // Debug override.
            WKCameraAbility.TEST_FPS.takeIf { it > 0 }?.let { return it.coerceIn(1, 30) }

            return when {
                PbSDK.BLE_CONNECTION -> {
                    when (quality) {
                        1 -> 8
                        2 -> 12
                        3 -> 15
                        else -> 10
                    }
                }

                else -> when (quality) {
                    1 -> 20
                    2 -> 25
                    3 -> 30
                    else -> 25
                }
            }
        }

        fun isIFrame(type: Int): Boolean {
            return FrameQueue.isKeyFrame(type)
        }

        /**
         * A positive TEST_H264_BITRATE wins and is clamped to 100..1000, so 50 becomes 100.
         * Otherwise quality 3 gives 300 over BLE and 800 elsewhere, and unknown qualities get the
         * middle value. The result is passed to initEncoder unchanged.
         */
        fun bitrateFor(quality: Int): Int {
            // Debug override.
            val testBitrate = WKCameraAbility.TEST_H264_BITRATE
            if (testBitrate > 0) {
                return testBitrate.coerceIn(100, 1000)
            }
            if (PbSDK.BLE_CONNECTION) {
                return when (quality) {
                    1 -> 100
                    2 -> 200
                    3 -> 300
                    else -> 200
                }
            }
            return when (quality) {
                1 -> 200
                2 -> 400
                3 -> 800
                else -> 400
            }
        }
    }

    /**
     * Guards queue, running transitions, stats, lastFrameMs, sendDisposable and sessionId.
     * Callbacks from send threads and camera threads all take it.
     */
    private val lock = Any()
    private val queue = FrameQueue()

    /** Target frame rate, set by quality in [start]. */
    @Volatile
    private var fps: Int = DEFAULT_FPS

    /** Whether the preview is running. */
    @Volatile
    private var running: Boolean = false

    /** Current encoder, created in [start] and closed in [stop]. */
    @Volatile
    private var encoder: OSIJni? = null

    /**
     * Time of the last accepted frame, used for fps throttling. stop resets it to 0, so the first
     * frame after a restart always passes the interval check.
     */
    private var lastFrameMs: Long = 0L

    /** Current in-flight send, disposed on [stop]. */
    private var sendDisposable: Disposable? = null

    /** Guards [start] against stale async encoder results when stop/start interleave. */
    private var sessionId: Int = 0

    /**
     * statsStartMs of 0 means nothing has been sent yet. logSent sets it on the first successful
     * send, and stop skips the summary while it is still 0.
     */
    private var statsStartMs: Long = 0L
    private var totalBytes: Long = 0
    private var iFrameCount: Long = 0
    private var pFrameCount: Long = 0
    private var droppedCount: Long = 0

    private fun resetStats() {
        statsStartMs = 0
        totalBytes = 0
        iFrameCount = 0
        pFrameCount = 0
        droppedCount = 0
    }

    /** Encode one camera frame on the calling thread. */
    private fun encodeFrame(image: WKImageProxy, h264: OSIJni): FrameData? {
        // This unlocked check only skips the plane copies. The check that counts is repeated under
        // the encoder monitor.
        if (!running) return null
        val planes = image.planes
        if (planes.size < 3) {
            Timber.tag(TAG).w("unexpected plane count: %d", planes.size)
            return null
        }
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        // Planes are copied before the encoder monitor is taken, so copying never delays stop's
        // closeEncoder. Chroma is half size in each dimension, so a 640x480 frame gives 320x240
        // U/V copies.
        val yArray = ImagePlaneCopy.extractPlane(yPlane, image.width, image.height)
        val uArray: ByteArray
        val vArray: ByteArray?
        if (uPlane.pixelStride == 2) {
            // Semi-planar: interleaved UV in the U plane, no separate V buffer.
            uArray = ImagePlaneCopy.extractPlaneClamped(uPlane, image.width / 2, image.height / 2)
            vArray = null
        } else {
            // Planar I420
            uArray = ImagePlaneCopy.extractPlane(uPlane, image.width / 2, image.height / 2)
            vArray = ImagePlaneCopy.extractPlane(vPlane, image.width / 2, image.height / 2)
        }

        return try {
            // This is the same monitor stop takes around closeEncoder, so the encoder cannot be
            // closed in the middle of runEncoder.
            synchronized(h264) {
                // The encoder may have been closed by stop() while we waited on the lock.
                if (!running || encoder !== h264) return null
                val frameData = FrameData()
                val ret = h264.runEncoder(
                    yArray,
                    uArray,
                    vArray,
                    image.width,
                    image.height,
                    image.rotationDegrees,
                    frameData,
                    image.isFrontCamera
                )
                // A non-zero return or empty output gives null, and onImage then forwards nothing.
                if (ret == 0 && frameData.frameData.isNotEmpty()) frameData else null
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "H264 encode failed")
            null
        }
    }

    /**
     * The unlocked checks are a fast path; running is checked again under lock because stop may
     * run in between. The elapsedRealtime timestamp later feeds waitMs in logSent.
     */
    override fun onData(type: Int, data: ByteArray) {
        if (!running || data.isEmpty()) return
        synchronized(lock) {
            if (!running) return
            queue.enqueue(type, data, SystemClock.elapsedRealtime())
            sendNextFrame()
        }
    }

    /** Send callback: account, log and pump next frame. */
    private fun onSendFinished(frame: FrameQueue.Frame, sendStart: Long, error: Throwable?) {
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            // completeFrame returning false means this frame is no longer the current send, for
            // example after stop reset the queue. The callback then returns without clearing a
            // newer send's disposable or pumping another frame. Any error is reported to the queue
            // as fromTimeout.
            if (!queue.completeFrame(frame, fromTimeout = error != null, nowMillis = now)) return
            sendDisposable = null
            if (error == null) {
                logSent(frame, sendStart, now)
            } else {
                Timber.tag(TAG).w(error, "H264 send failed, resync at I-frame")
            }
            sendNextFrame()
        }
    }

    /** Summary printed on stop: aggregate throughput and frame composition. */
    private fun logSummary(reason: String) {
        // Elapsed time is clamped to at least 1 ms so the divisions are safe. For example, 150
        // frames over 10,000 ms give 15.0 fps, and 1,048,576 bytes over 10 s give 102.4 kb/s.
        val elapsed = (SystemClock.elapsedRealtime() - statsStartMs).coerceAtLeast(1L)
        val frames = iFrameCount + pFrameCount
        val avgFps = frames * 1000.0 / elapsed
        val avgKbps = totalBytes / 1024.0 / (elapsed / 1000.0)
        Timber.tag(TAG).i(
                "summary($reason): avgFps=%.1f, avgSpeed=%.1f kb/s, I=%d, P=%d, totalBytes=%d, elapsed=%dms",
                avgFps, avgKbps, iFrameCount, pFrameCount, totalBytes, elapsed
        )
    }

    private fun logSent(frame: FrameQueue.Frame, sendStart: Long, now: Long) {
        // The stats window starts at the first successful send, not at start.
        if (statsStartMs == 0L) statsStartMs = sendStart
        totalBytes += frame.data.size
        if (isIFrame(frame.type)) iFrameCount++ else pFrameCount++

        val frames = iFrameCount + pFrameCount
        val elapsed = (now - statsStartMs).coerceAtLeast(1L)
        val realFps = frames * 1000.0 / elapsed
        val avgSpeedKbps = totalBytes / 1024.0 / (elapsed / 1000.0)
        Timber.tag(TAG).i(
                "sent: batch=1, bytes=%d, realFps=%.1f, speed=%.1f kb/s, I=%d, P=%d, queue=%d, " +
                        "waitMs=%d, sendMs=%d, oldestMs=%d, busyDrop=%d, encodedDrop=%d",
                frame.data.size, realFps, avgSpeedKbps, iFrameCount, pFrameCount, queue.size,
                sendStart - frame.timestamp, now - sendStart, queue.getHeadAgeMillis(now), droppedCount, queue.dropped
        )
    }

    /**
     * Send the frame the queue hands out next, if any. Called with [lock] held.
     */
    private fun sendNextFrame() {
        if (!running) return

        val now = SystemClock.elapsedRealtime()
        val frame = queue.pollFrame(now) ?: return

        val sendStart = now
        // The timeout is 5 seconds over BLE and 0 otherwise.
        val timeoutSec = if (PbSDK.BLE_CONNECTION) 5L else 0L
        val operation = UnitPacketOperation(Payload(frame.data, 0, 2), Priority.NORMAL, timeoutSec)

        // Callbacks may arrive on other threads, so each one takes lock. onSubscribe keeps the
        // disposable only while the frame is still current; otherwise it disposes the send at
        // once.
        sendOperationCompletable(connector, operation).subscribe(object : CompletableObserver {
            override fun onSubscribe(d: Disposable) {
                synchronized(lock) {
                    if (queue.isCurrent(frame)) {
                        sendDisposable = d
                    } else {
                        // stop()/drop raced with this send start
                        d.dispose()
                    }
                }
            }

            override fun onComplete() = onSendFinished(frame, sendStart, null)
            override fun onError(e: Throwable) = onSendFinished(frame, sendStart, e)
        })
    }

    /**
     * Calling stop first closes any previous encoder and empties the queue. The encoder is created
     * only after the head packet completes, so if that packet fails, running stays false.
     */
    override fun start(quality: Int): Completable {
        stop()  // dispose any in-flight send; also bumps sessionId to invalidate stale callbacks
        val newFps = fpsFor(quality)
        val bitrate = bitrateFor(quality)
        Timber.tag(TAG).i(
                "start h264 preview, quality=%d, fps=%d, size=%dx%d bitrate:%d",
                quality, newFps, previewSize.x, previewSize.y, bitrate
        )
        fps = newFps

        // Send the H264 head to the device before the encoder is created.
        val body = _H264Head.newBuilder()
                .setFps(newFps)
                .setDbEn(0)
                .setPref(1)
                .setW(previewSize.x)
                .setH(previewSize.y)
                .build()
                .toByteArray()
        // Any later stop or start increments sessionId and turns the pending action into a no-op.
        // For example, with sessionId at 0, start's stop makes it 1 and ++ makes it 2; a stop
        // before the head packet finishes makes it 3, and the action sees 2 != 3 and returns.
        val session = synchronized(lock) { ++sessionId }
        return sendPacketOperation(connector, ProtocolPacket(6, 1, body))
                .andThen(Completable.fromAction {
                    // Create the encoder unless a stop()/start() bumped the session meanwhile.
                    synchronized(lock) {
                        if (session != sessionId) return@fromAction
                        val h264 = OSIJni()
                        h264.initEncoder(previewSize.x, previewSize.y, bitrate, newFps, 1)
                        encoder = h264
                        // running and encoder are set together under lock, so onImage never sees
                        // running with a missing encoder.
                        running = true
                        resetStats()
                    }
                })
    }

    /**
     * Frames arriving faster than 1000/fps ms are ignored without counting; at 15 fps the interval
     * is 66 ms, so a frame 50 ms after the last one is skipped. Only a refused token increments
     * droppedCount.
     */
    override fun onImage(image: WKImageProxy) {
        val token: Any
        val h264: OSIJni
        synchronized(lock) {
            if (!running) return
            val cached = encoder ?: return
            val now = SystemClock.elapsedRealtime()
            val minInterval = 1000L / fps
            if (now - lastFrameMs < minInterval) return
            // Drop the frame when the queue hands out no token.
            token = queue.acquireToken() ?: run {
                droppedCount++
                return
            }
            lastFrameMs = now
            h264 = cached
        }

        // Encoding runs outside lock so a slow encode does not block send callbacks or onData.
        try {
            val frameData = encodeFrame(image, h264)
            synchronized(lock) {
                // Re-check after the (slow) encode: the session may have been stopped or
                // restarted meanwhile, invalidating this frame.
                if (queue.releaseToken(token) && running && encoder === h264 && frameData != null) {
                    onData(frameData.frameType, frameData.frameData)
                }
            }
        } finally {
            synchronized(lock) { queue.releaseToken(token) }
        }
    }

    /**
     * State is cleared under lock, but the encoder is closed outside it, under its own monitor.
     * That lets an in-flight runEncoder finish first without holding lock while waiting. Errors
     * from closeEncoder are swallowed by runCatching.
     */
    override fun stop() {
        val toClose: OSIJni?
        synchronized(lock) {
            sessionId++  // invalidate any in-flight async start()
            if (running && statsStartMs > 0) logSummary("stop")
            running = false
            queue.reset()
            sendDisposable?.dispose()
            sendDisposable = null
            toClose = encoder
            encoder = null
            lastFrameMs = 0L
            resetStats()
        }
        // closeEncoder waits for an in-flight runEncoder via the same monitor.
        toClose?.let {
            runCatching { synchronized(it) { it.closeEncoder() } }
        }
    }

}
