/*
 * Bridges the camera ability onto the watch SDK's camera app by translating integer codes to and
 * from the SDK's position and flash enums. Outgoing commands go through sendCameraMessage, which
 * sends open and close to setCameraStatus and the other codes to the SDK switch calls. Incoming
 * events from four SDK streams are mapped back into the same codes by small Function objects and
 * merged into one stream. Preview is not supported: the preview methods either fail with
 * WKUnsupportedException or only log.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.port.app.WMCameraFlashMode
import com.base.sdk.port.app.WMCameraPosition
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

class CameraAbilityImpl(private val rawSDK: SJUniWatch) : WKCameraAbility {

    override val compat = object : WKCameraAbility.Compat {
        override val isSupportPreview: Boolean get() {
            return false
        }
    }

    /**
     * preview unsupported
     */
    override fun startPreview(type: Int): Completable {
        // The failure is delivered on subscribe through the Completable, not thrown at call time.
        return Completable.error(WKUnsupportedException())
    }

    /**
     * preview unsupported
     */
    override fun updatePreview(image: WKImageProxy) {
        Timber.i("updatePreview unsupported")
    }

    /**
     * preview unsupported
     */
    override fun stopPreview() {
        Timber.i("updatePreview unsupported")
    }

    /**
     * preview unsupported
     */
    @Deprecated("Use updatePreview(image) instead")
    override fun updatePreview(type: Int, data: ByteArray): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * send camera Message
     * @param type 1: close, 2: open, 4: switch to rear, 5: switch to front,
     *             6: flash off, 7: flash auto, 8: flash on
     */
    override fun sendCameraMessage(type: Int): Completable {
        // Code 3 and any other unlisted value fall to the else branch and complete without
        // contacting the watch; 3 appears only on the inbound side, as the take-photo event.
        return when (type) {
            1 -> setCameraStatus(false)
            2 -> setCameraStatus(true)
            4 -> {
                // ignoreElement discards the SDK's reply, so this completes whatever value came
                // back; unlike setCameraStatus there is no success check.
                rawSDK.wmApps.appCamera.cameraBackSwitch(WMCameraPosition.WMCameraPositionRear)
                    .ignoreElement()
            }

            5 -> {
                rawSDK.wmApps.appCamera.cameraBackSwitch(WMCameraPosition.WMCameraPositionFront)
                    .ignoreElement()
            }

            6 -> {
                rawSDK.wmApps.appCamera.cameraFlashSwitch(WMCameraFlashMode.WMCameraFlashModeOff)
                    .ignoreElement()
            }

            7 -> {
                rawSDK.wmApps.appCamera.cameraFlashSwitch(WMCameraFlashMode.WMCameraFlashModeAuto)
                    .ignoreElement()
            }

            8 -> {
                rawSDK.wmApps.appCamera.cameraFlashSwitch(WMCameraFlashMode.WMCameraFlashModeOn)
                    .ignoreElement()
            }

            else -> {
                // no operation
                Completable.complete()
            }
        }
    }

    /**
     *  observe camera Message
     */
    override fun observeCameraMessage(): Observable<Int> {
        // Each SDK stream is mapped into the same codes that sendCameraMessage accepts, so a value
        // read here can be sent back; merge errors as soon as any source errors.
        return Observable.merge(
            rawSDK.wmApps.appCamera.observeCameraOpenState.map(CameraOpenStateMapper),
            rawSDK.wmApps.appCamera.observeCameraTakePhoto.map(TakePhotoMapper),
            rawSDK.wmApps.appCamera.observeCameraFrontBack.map(CameraPositionMapper),
            rawSDK.wmApps.appCamera.observeCameraFlash.map(FlashModeMapper),
        )
    }

    /**
     * Every take-photo emission becomes 3, whatever its payload.
     */
    private object TakePhotoMapper : Function<Any, Int> {
        override fun apply(it: Any): Int {
            // take photo
            return 3
        }
    }

    private object CameraPositionMapper : Function<WMCameraPosition, Int> {
        override fun apply(it: WMCameraPosition): Int {
            // Any position other than rear, front included, becomes 5.
            return if (it == WMCameraPosition.WMCameraPositionRear) {
                4
            } else {
                5
            }
        }
    }

    private object CameraOpenStateMapper : Function<Boolean, Int> {
        override fun apply(it: Boolean): Int {
            // 2: open, 1: close
            return if (it) {
                2
            } else {
                1
            }
        }
    }

    private object FlashModeMapper : Function<WMCameraFlashMode, Int> {
        override fun apply(it: WMCameraFlashMode): Int {
            // Any mode other than off and auto, on included, maps to 8.
            return when (it) {
                WMCameraFlashMode.WMCameraFlashModeOff -> 6
                WMCameraFlashMode.WMCameraFlashModeAuto -> 7
                else -> 8
            }
        }
    }

    /**
     * open / close camera
     */
    override fun setCameraStatus(status: Boolean): Completable {
        // A false reply from the SDK is turned into a WKOperationException by SuccessChecker
        // before the value is dropped, so this completes only when the watch answers true.
        return rawSDK.wmApps.appCamera
            .openCloseCamera(status)
            .doOnSuccess(SuccessChecker)
            .ignoreElement()
    }

    /**
     * Throwing inside doOnSuccess makes RxJava deliver the exception as the stream's error.
     */
    private object SuccessChecker : Consumer<Boolean> {
        override fun accept(it: Boolean) {
            if (!it) {
                throw WKOperationException()
            }
        }
    }

}
