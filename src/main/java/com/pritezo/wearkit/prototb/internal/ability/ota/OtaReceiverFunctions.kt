/*
 * RxJava callbacks for receiving a file from the device: one fails the receive when the link
 * drops, one maps errors to transfer exceptions with codes, and one logs progress.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber
import java.io.File

/**
 * Ends a running receive with error 9 once the link is no longer connected.
 */
internal class ConnectionStateListener(
    private val emitter: ObservableEmitter<ProgressResult<File>>,
) : Consumer<Boolean> {
    override fun accept(connected: Boolean) {
        if (!connected) {
            // tryOnError does nothing once the emitter is terminated or disposed, so later false
            // values don't raise a second error.
            emitter.tryOnError(WKFileTransferException(9))
        }
    }
}

/**
 * A failed path request: 9 when the link was lost, else 0, the cause kept.
 */
internal object ReceiverErrorMapper : Function<Throwable, Throwable> {
    override fun apply(t: Throwable): Throwable {
        // A transfer exception passes unchanged, so its code is kept and not wrapped again.
        return when (t) {
            is WKFileTransferException -> t
            is BleDisconnectedException -> WKFileTransferException(9, cause = t)
            else -> WKFileTransferException(0, cause = t)
        }
    }
}

internal object ReceiverProgressLogger : Consumer<ProgressResult<File>> {
    override fun accept(t: ProgressResult<File>) {
        Timber.tag("Pb#OtaReceiver").i("receive progress:%d", t.progress)
    }
}
