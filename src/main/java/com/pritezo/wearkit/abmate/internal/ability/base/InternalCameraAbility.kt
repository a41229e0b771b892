/*
 * Exposes the device camera to the public camera API through an InternalConnector, where only live
 * streaming actually reaches the device. Preview calls either fail with WKUnsupportedException or
 * just log, and camera status and message calls finish without contacting the device. openLive
 * allows a session only when three checks pass: the cached device ability and coprocessor report
 * live support, the connector is CONNECTED, and no earlier session is still active. It builds a
 * LiveSessionImpl wired to the connector's start and stop calls and the live byte stream.
 * activeSession holds that session until its onClosed callback clears it.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import android.graphics.Point
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.abmate.internal.ability.base.live.LiveCapability
import com.pritezo.wearkit.abmate.internal.ability.base.live.LiveSessionImpl
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.apis.model.camera.WKLiveSession
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class InternalCameraAbility(
    private val connector: InternalConnector,
) : WKCameraAbility {

    /**
     * Read from the connector on every access rather than stored, so it always follows the
     * connector's current manager.
     */
    private val commManager: DefaultDeviceCommManager
        get() = connector.commManager

    override fun setCameraStatus(open: Boolean): Completable {
        return Completable.complete()
    }

    /**
     * Defers to the interface default behaviour.
     */
    override fun setCameraInfo(photos: Float, length: Float): Completable {
        return super.setCameraInfo(photos, length)
    }

    override fun sendCameraMessage(message: Int): Completable {
        return Completable.complete()
    }

    /**
     * Observable.never neither emits nor terminates, so subscribers wait until they dispose.
     */
    override fun observeCameraMessage(): Observable<Int> {
        return Observable.never()
    }

    override fun startPreview(quality: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }

    @Deprecated("Use updatePreview(image) instead")
    override fun updatePreview(type: Int, data: ByteArray): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun updatePreview(image: WKImageProxy) {
        Timber.i("updatePreview unsupported")
    }

    override fun stopPreview() {
        Timber.i("stopPreview unsupported")
    }

    /**
     * Volatile so that the session set in openLive and the clearing done by onClosed are seen
     * across threads.
     */
    @Volatile
    private var activeSession: LiveSessionImpl? = null

    override val compat = object : WKCameraAbility.Compat {
        override val isSupportVideo: Boolean
            get() = super.isSupportVideo

        override val previewSize: Point
            @Suppress("DEPRECATION")
            get() = super.previewSize

        override val isSupportPreview: Boolean
            get() = false

        // Recomputed on each read from the manager's cached ability and coprocessor values, so it
        // reflects the latest cached device state.
        override val isSupportLive: Boolean
            get() = LiveCapability.isSupportLive(commManager.cachedDeviceAbility, commManager.cachedDeviceCoprocessor)
    }

    override fun openLive(): WKLiveSession? {
        if (!compat.isSupportLive) {
            return null
        }
        if (connector.connectorState != ConnectorState.CONNECTED) {
            return null
        }
        // Allows one live session at a time: after a first openLive, a second call returns null
        // while that session reports isActive.
        if (activeSession?.isActive == true) {
            return null
        }
        return LiveSessionImpl(
            connector = connector,
            startStream = {
                connector.abMateManager.startLiveInternal()
            },
            stopStream = {
                connector.abMateManager.turnOffSubSystem()
            },
            bytes = commManager.observeLiveStreamBytes(),
            setLiveActive = { commManager.setLiveStreamActive(it) },
            onClosed = { closed ->
                if (activeSession === closed) {
                    activeSession = null
                }
            }
        ).also { activeSession = it }
    }
}
