/*
 * Sends one DeviceCoprocessorRequest per subscription and stores the answer in the manager's
 * cachedDeviceCoprocessor, then completes. It completes rather than failing in every outcome. A
 * response that is not an Int, a device timeout, and no answer within ten seconds each leave the
 * cache at 0. Callers can therefore chain it before code that reads the cache.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.DeviceCoprocessorRequest
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Queries device coprocessor and caches result.
 */
class DeviceCoprocessorOperation(private val manager: DefaultDeviceCommManager) : Completable() {

    override fun subscribeActual(observer: CompletableObserver) {
        Completable.create { emitter ->
            manager.sendRequest(DeviceCoprocessorRequest(), object : DeviceCommManager.RequestCallback {
                override fun onComplete(request: Request, result: Any?) {
                    // A null or non-Int result, such as a missing payload, is stored as 0.
                    val coprocessor = (result as? Int) ?: 0
                    manager.cachedDeviceCoprocessor = coprocessor
                    Timber.i("device coprocessor: ${manager.cachedDeviceCoprocessor}")
                    // The isDisposed check stops the code from signalling a downstream that was
                    // already cancelled or timed out.
                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                }

                override fun onTimeout(request: Request) {
                    Timber.i("GLASS_CAMERA_COPROCESSOR_INFO timeout")
                    manager.cachedDeviceCoprocessor = 0
                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                }
            })
        }
            .timeout(10, TimeUnit.SECONDS)
            .doOnError {
                // Errors, including the ten-second TimeoutException, reset the cache to 0 and are
                // then swallowed by onErrorComplete.
                Timber.w(it, "DeviceCoprocessorOperation failed")
                manager.cachedDeviceCoprocessor = 0
            }
            .onErrorComplete()
            .subscribe(observer)
    }
}
