/*
 * Forwards every camera call to the camera ability of the delegate held in ProxyWearKit's
 * proxySubject. Message observation goes through switchMap, so subscribers follow delegate
 * changes. Every other call reads the subject's current value once, at the moment it is made.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.apis.model.camera.WKLiveSession
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class CameraAbilityProxy(private val kitManager: ProxyWearKit) :
    WKCameraAbility {

    override val compat: WKCameraAbility.Compat get() = kitManager.proxySubject.value!!.cameraAbility.compat

    /**
     * Each time proxySubject emits, switchMap drops the previous delegate's message stream and
     * subscribes to the new one, so one subscription keeps working across delegate swaps.
     */
    override fun observeCameraMessage(): Observable<Int> =
        kitManager.proxySubject.switchMap { it.cameraAbility.observeCameraMessage() }

    /**
     * The value!! lookup runs when this method is called, not on subscribe. It throws if no
     * delegate is set, and the returned Completable stays bound to that delegate even if
     * proxySubject later emits another.
     */
    override fun sendCameraMessage(message: Int): Completable =
        kitManager.proxySubject.value!!.cameraAbility.sendCameraMessage(message)

    override fun setCameraStatus(open: Boolean): Completable =
        kitManager.proxySubject.value!!.cameraAbility.setCameraStatus(open)

    override fun setCameraInfo(zoomRatioMin: Float, zoomRatioMax: Float): Completable =
        kitManager.proxySubject.value!!.cameraAbility.setCameraInfo(zoomRatioMin, zoomRatioMax)

    override fun startPreview(pixelFormat: Int): Completable =
        kitManager.proxySubject.value!!.cameraAbility.startPreview(pixelFormat)

    override fun stopPreview() {
        kitManager.proxySubject.value!!.cameraAbility.stopPreview()
    }

    @Deprecated("Use updatePreview(image) instead")
    @Suppress("OverridingDeprecatedMember")
    override fun updatePreview(index: Int, data: ByteArray): Completable =
        kitManager.proxySubject.value!!.cameraAbility.updatePreview(index, data)

    override fun updatePreview(image: WKImageProxy) {
        kitManager.proxySubject.value!!.cameraAbility.updatePreview(image)
    }

    override fun openLive(): WKLiveSession? =
        kitManager.proxySubject.value!!.cameraAbility.openLive()

}
