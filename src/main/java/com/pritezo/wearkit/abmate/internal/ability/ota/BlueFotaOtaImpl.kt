/*
 * Runs one firmware upgrade through ABMateOTAManager and reports progress as a stream of
 * percentages. Each subscription creates its own manager, registers the progress and error
 * callbacks, starts the upgrade and then arms a timeout timer. Completion, an error report, the
 * timeout and disposal can each end the run. They share one AtomicBoolean through releaseOnce, so
 * the manager is released a single time whichever of them happens first.
 */
package com.pritezo.wearkit.abmate.internal.ability.ota

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.ABMateOTAManager
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BlueFotaOtaImpl(private val abMateManager: ABMateManager) {

    companion object {
        // Fails the upgrade if it has not finished within this time.
        private const val OTA_TIMEOUT_MS = 600_000L

        private const val TAG = "BlueFotaOta"
    }

    /**
     * Upgrades the earphone with [file] and emits the progress in percent.
     */
    fun ota(file: File): Observable<Int> {
        return Observable.create { emitter ->
            val otaManager = ABMateOTAManager()
            // Only releaseOnce sets this flag. Once any ending path has released the manager, the
            // timeout check below sees true and does nothing.
            val finished = AtomicBoolean(false)

            // Releases the OTA manager only on the first call.
            fun releaseOnce() {
                if (finished.compareAndSet(false, true)) {
                    otaManager.release()
                }
            }

            otaManager.init(abMateManager)
            otaManager.setProgressEvent { progress ->
                Timber.tag(TAG).d("progress %d", progress)
                if (emitter.isDisposed) return@setProgressEvent
                // Any value of 100 or more ends the stream: a report of 105 is emitted as 100 and
                // then completes.
                if (progress >= 100) {
                    emitter.onNext(100)
                    emitter.onComplete()
                    releaseOnce()
                    return@setProgressEvent
                }
                // Values below 100 are clamped so that only the completion branch ever emits 100;
                // a report of -3 is emitted as 0.
                emitter.onNext(progress.coerceIn(0, 99))
            }
            otaManager.setOtaErrorEvent { code ->
                Timber.tag(TAG).w("ota error %d", code)
                if (!emitter.isDisposed) {
                    // tryOnError is used because the stream may already have terminated, and in
                    // that case the error is dropped instead of being passed to the global RxJava
                    // error handler.
                    emitter.tryOnError(IllegalStateException("Fota error code=$code"))
                }
                releaseOnce()
            }
            otaManager.startOta(file.absolutePath, "")

            // The timer fires once, after the timeout, on RxJava's default computation scheduler.
            val timeout = Observable.timer(OTA_TIMEOUT_MS, TimeUnit.MILLISECONDS).subscribe {
                if (!finished.get() && !emitter.isDisposed) {
                    emitter.tryOnError(IllegalStateException("Fota timeout"))
                    releaseOnce()
                }
            }

            // Disposal stops the pending timer. Because releaseOnce checks the flag, disposing
            // after completion or an error does not release the manager a second time.
            emitter.setCancellable {
                timeout.dispose()
                releaseOnce()
            }
        }
    }
}
