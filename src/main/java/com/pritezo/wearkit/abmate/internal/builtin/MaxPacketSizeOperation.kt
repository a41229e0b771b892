/*
 * Sends one device-info request for the maximum packet size each time it is subscribed, and
 * completes only when the answer map has that key, logging the size the manager now holds. A
 * missing key fails with IllegalStateException and a manager timeout fails with TimeoutException.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import timber.log.Timber
import java.util.concurrent.TimeoutException

/**
 * Asks the device for the largest packet it takes; the comm manager keeps the answer. Fails when
 * the device does not tell it, so that the caller can retry.
 */
class MaxPacketSizeOperation(private val manager: DefaultDeviceCommManager) : Completable() {

    override fun subscribeActual(observer: CompletableObserver) {
        // Building the request inside Completable.create means each resubscription, such as a
        // retry, sends a fresh request.
        Completable.create { emitter ->
            val request = DeviceInfoRequest(DeviceInfoRequest.INFO_MAX_PACKET_SIZE)
            manager.sendRequest(request, object : DeviceCommManager.RequestCallback {
                override fun onComplete(request: Request, result: Any?) {
                    if ((result as? Map<*, *>)?.containsKey(DeviceInfoRequest.INFO_MAX_PACKET_SIZE) == true) {
                        Timber.i("device max packet size: %d", manager.maxPacketSize)
                        emitter.onComplete()
                    } else {
                        // tryOnError, unlike onError, drops the error instead of sending it to the
                        // global handler if the subscriber has already disposed.
                        emitter.tryOnError(IllegalStateException("max packet size not reported: $result"))
                    }
                }

                override fun onTimeout(request: Request) {
                    emitter.tryOnError(TimeoutException("max packet size"))
                }
            })
        }.subscribe(observer)
    }
}
