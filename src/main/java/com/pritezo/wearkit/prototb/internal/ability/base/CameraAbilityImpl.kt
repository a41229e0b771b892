/*
 * Connects the camera ability to the packet connector. Camera actions go out as command 2, key 54
 * packets, and replies come back on the shared packet stream as key 55. A preview session is
 * chosen from the device platform and display shape. startPreview creates it and stopPreview
 * releases it, and both are synchronized, so one session is held at a time. updatePreview forwards
 * each frame to the current session unless a sent action 3 has paused forwarding. The pause clears
 * one second later through a serial timer.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import android.graphics.Point
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.ability.base.preview.H264PreviewSender
import com.pritezo.wearkit.prototb.internal.ability.base.preview.JpegPreviewSender
import com.pritezo.wearkit.prototb.internal.ability.base.preview.PreviewController
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CameraAction
import com.pritezo.wearkit.prototb.internal.pb._CameraInfo
import com.pritezo.wearkit.prototb.internal.pb._Shape
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.SerialDisposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
internal class CameraAbilityImpl(
    private val connector: PbConnector
) : WKCameraAbility {

    /**
     * Volatile because updatePreview is not synchronized and must see the session that
     * startPreview or stopPreview set. It is null when no preview runs or the device lacks
     * support.
     */
    @Volatile
    private var previewSession: PreviewController? = null

    /**
     * Set by onCameraStatus and cleared by the timer. While it is true, incoming frames are
     * dropped, not queued.
     */
    @Volatile
    private var previewPaused = false

    /**
     * Setting a new timer disposes the previous one. A second action 3 therefore restarts the
     * one-second window, and the earlier timer cannot clear the pause too soon.
     */
    private val previewPauseTimer = SerialDisposable()

    override val compat = object : WKCameraAbility.Compat {

        // Ability index 20: camera preview
        override val isSupportPreview: Boolean
            get() {
                // Evaluated on every read against the current device info, not cached.
                return PbDeviceAbility.isAbilityFlagSet(
                    connector.configFeature.getDeviceInfo(),
                    "connector.configFeature.getDeviceInfo().ability",
                    20
                )
            }

        // A fixed value whatever the device. createPreviewSession sizes sessions through
        // resolvePreviewSize instead.
        @Deprecated(message = "No longer needed")
        override val previewSize: Point
            get() = Point(240, 240)

        // Ability index 43: camera video
        override val isSupportVideo: Boolean
            get() = PbDeviceAbility.isAbilityFlagSet(
                connector.configFeature.getDeviceInfo(),
                "connector.configFeature.getDeviceInfo().ability",
                43
            )
    }

    /**
     * Each command 2, key 55 packet on the shared stream becomes at most one action value.
     * Unparsable replies yield nothing, so subscribers never get an error from them.
     */
    override fun observeCameraMessage(): Observable<Int> {
        return connector.packetSubject
            .filter(CameraActionReplyFilter)
            .flatMap(CameraActionMapper)
    }

    override fun sendCameraMessage(action: Int): Completable {
        // The API numbers actions from one and the wire from zero, so action 3 is sent as 2.
        // CameraActionMapper adds the one back for replies.
        val p = ProtocolPacket(
            2, 54,
            _CameraAction.newBuilder().setAction(action - 1).build().toByteArray()
        )
        // The pause side effect runs only once the send completes. A failed send leaves preview
        // unpaused.
        return connector.sendPacketOperation(p).doOnComplete { onCameraStatus(action) }
    }

    @Deprecated(message = "Use updatePreview(image) instead")
    override fun updatePreview(frame: Int, data: ByteArray): Completable {
        // During a pause the frame is discarded but the Completable still completes, so callers
        // cannot tell a frame was dropped.
        if (!previewPaused) {
            previewSession?.onData(frame, data)
        }
        return Completable.complete()
    }

    /**
     * Returns null when the preview flag is off, the platform is unknown, or no size resolves.
     * startPreview turns that null into WKUnsupportedException.
     */
    private fun createPreviewSession(): PreviewController? {
        if (!compat.isSupportPreview) {
            return null
        }
        val platform = DevicePlatform.fromDeviceInfo(connector.configFeature.getDeviceInfo()) ?: return null
        val shape = connector.configFeature.getDeviceInfo().video
        val previewSize = resolvePreviewSize(platform, shape) ?: return null
        // The when has no else branch, so the compiler requires these cases to cover every
        // DevicePlatform. The 579X platforms get a JPEG sender and LVGL_W30 gets an H.264 sender.
        return when (platform) {
            DevicePlatform.GUI_579X,
            DevicePlatform.LVGL_579X -> {
                JpegPreviewSender(connector, previewSize)
            }

            DevicePlatform.LVGL_W30 -> {
                H264PreviewSender(connector, previewSize)
            }
        }
    }

    override fun updatePreview(image: WKImageProxy) {
        if (!previewPaused) {
            previewSession?.onImage(image)
        }
    }

    /**
     * A shape with both sides positive wins, so 320x384 gives Point(320, 384). A zero side falls
     * back to 240x240 on LVGL_W30 and to null, meaning unsupported, elsewhere.
     */
    private fun resolvePreviewSize(platform: DevicePlatform, shape: _Shape): Point? {
        if (shape.width > 0 && shape.height > 0) return Point(shape.width, shape.height)
        return when (platform) {
            DevicePlatform.LVGL_W30 -> Point(240, 240)
            else -> null
        }
    }

    override fun setCameraInfo(zoomMin: Float, zoomMax: Float): Completable {
        // Rejects NaN, infinities, negatives and inverted ranges before anything is sent. Equal
        // bounds such as 1.0..1.0 pass.
        if (!zoomMin.isFinite() || !zoomMax.isFinite() || zoomMin < 0 || zoomMax < 0 || zoomMin > zoomMax) {
            return Completable.error(IllegalArgumentException("Invalid zoom range: $zoomMin..$zoomMax"))
        }
        val cameraInfo = _CameraInfo.newBuilder()
            .setZoomRatioMin(zoomMin)
            .setZoomRatioMax(zoomMax)
            .build()
        val packet = ProtocolPacket(
            2, 111,
            cameraInfo.toByteArray()
        )
        return connector.sendPacketOperation(packet)
    }

    /**
     * Uses the same key 54 as sendCameraMessage but sends raw wire values 1 and 0, with no
     * minus-one shift and no pause side effect.
     */
    override fun setCameraStatus(on: Boolean): Completable {
        val p = ProtocolPacket(
            2, 54,
            _CameraAction.newBuilder().setAction(if (on) 1 else 0).build().toByteArray()
        )
        return connector.sendPacketOperation(p)
    }

    @Synchronized
    override fun startPreview(mode: Int): Completable {
        // Stopping first releases any running session even when the new one cannot be created. In
        // that case previewSession ends up null.
        stopPreview()
        val session = createPreviewSession()
        // Assigned before the null check, so the unsupported path leaves the field cleared.
        previewSession = session
        if (session == null) {
            return Completable.error(WKUnsupportedException())
        }
        return session.start(mode).doOnError {
            // Only stop the failed session to avoid stopping a new session.
            synchronized(this@CameraAbilityImpl) {
                // The same monitor as the @Synchronized methods, so this check and stop cannot
                // interleave with a concurrent startPreview.
                if (previewSession === session) {
                    stopPreview()
                }
            }
        }
    }

    @Synchronized
    override fun stopPreview() {
        // The old session is stopped before the field is cleared, both under the lock.
        previewSession?.stop()
        previewSession = null
    }

    // Action 3 pauses preview updates for one second
    private fun onCameraStatus(action: Int) {
        // Compared against the one-based API value, which goes out on the wire as 2.
        if (action == 3) {
            previewPaused = true
            // Completable.timer runs on RxJava's computation scheduler by default, so the pause is
            // cleared off the caller's thread.
            previewPauseTimer.set(Completable.timer(1, TimeUnit.SECONDS).subscribe {
                clearPreviewBusy()
            })
        }
    }

    private fun clearPreviewBusy() {
        previewPaused = false
    }

    private object CameraActionReplyFilter : Predicate<ProtocolPacket> {
        override fun test(t: ProtocolPacket): Boolean {
            // cmd and key are compared as bytes. Only command 2, key 55 counts as a camera reply.
            return t.cmd == 2.toByte() && t.key == 55.toByte()
        }
    }

    private object CameraActionMapper : Function<ProtocolPacket, Observable<Int>> {
        override fun apply(t: ProtocolPacket): Observable<Int> {
            var message = try {
                _CameraAction.parseFrom(t.data).action
            } catch (e: Exception) {
                Timber.w(e)
                // An unparsable reply is logged and skipped.
                return Observable.empty()
            }
            // Shifts back to the one-based API value, so wire action 0 is reported as 1.
            message++
            return Observable.just(message)
        }
    }
}
