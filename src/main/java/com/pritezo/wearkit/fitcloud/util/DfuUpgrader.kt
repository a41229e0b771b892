/*
 * Runs a device firmware update through an FcDfuManager and exposes it as an Observable of integer
 * progress, and turns SDK and download failures into WKFileTransferException or
 * WKUnsupportedException. startDfu wraps runDfu in a cold Observable, so each subscription starts
 * its own transfer. runDfu creates a manager and subscribes to its state stream, which feeds
 * progress values 0 to 99. It then starts the transfer, which ends either in emitCompletion
 * sending 100 or in DfuErrorConsumer sending a mapped error. When the emitter is disposed,
 * releaseDfu stops both subscriptions and releases the manager. mapError handles the wider set of
 * throwables and hands DFU errors to mapDfuError.
 */
package com.pritezo.wearkit.fitcloud.util

import android.net.Uri
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.exception.FcGpsHotStartException
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.exception.mapFileDownloadException
import com.pritezo.wearkit.base.download.FileDownloadException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

internal object DfuUpgrader {

    //Clamp progress to 0-99, 100 is only emitted on completion
    private fun FcDfuManager.StateProgress.clampProgress(): Int {
        return if (progress < 0) {
            0
        } else if (progress >= 100) {
            99
        } else {
            progress
        }
    }

    /**
     * WKUnsupportedException and WKFileTransferException come back as the same object, so a result
     * from the hot-start branch can pass through here again without being wrapped twice.
     */
    fun mapError(throwable: Throwable): Throwable {
        return when (throwable) {
            is WKUnsupportedException,
            is WKFileTransferException -> throwable
            is FcGpsHotStartException -> {
                // Each hot-start error code is looked up on its own. Codes 1 and 4 both give 10,
                // and codes 5, 8 and any value not listed fall to the else branch with code 0.
                when (throwable.errorCode) {
                    0 -> {
                        WKFileTransferException(
                            9,
                            cause = throwable
                        )
                    }
                    1 -> {
                        WKFileTransferException(
                            10,
                            cause = throwable
                        )
                    }
                    2 -> {
                        // Code 2 is the only case that yields WKUnsupportedException, and it keeps
                        // no cause.
                        WKUnsupportedException()
                    }
                    3 -> {
                        WKFileTransferException(
                            14,
                            cause = throwable
                        )
                    }
                    4 -> {
                        WKFileTransferException(
                            10,
                            cause = throwable
                        )
                    }
                    6 -> {
                        WKFileTransferException(
                            6,
                            cause = throwable
                        )
                    }
                    7 -> {
                        WKFileTransferException(
                            4,
                            cause = throwable
                        )
                    }
                    9 -> {
                        WKFileTransferException(
                            12,
                            cause = throwable
                        )
                    }
                    else -> {
                        WKFileTransferException(0, cause = throwable)
                    }
                }
            }
            is FcDfuException -> {
                // DFU failures use the same two-level table that DfuErrorConsumer uses, so errors
                // from this path and from a running transfer get the same codes.
                mapDfuError(throwable)
            }
            is FileDownloadException -> {
                mapFileDownloadException(throwable)
            }
            is WKHttpException -> {
                // An HTTP failure always becomes transfer code 6, whatever its status.
                WKFileTransferException(6, cause = throwable)
            }
            else -> {
                // Any other throwable becomes code 0 and keeps the original as its cause.
                WKFileTransferException(0, cause = throwable)
            }
        }
    }

    /**
     * Nothing happens until subscription, and each subscriber starts a separate transfer.
     * subscribeOn makes manager creation and the start call run on the Android main thread. A
     * successful run emits clamped progress, then 100, then completes.
     */
    fun startDfu(
        connector: FcConnector,
        dfuType: FcDfuManager.DfuType,
        fileUri: Uri,
        option: Byte
    ): Observable<Int> {
        return Observable.create { emitter: ObservableEmitter<Int> ->
            runDfu(connector, dfuType, fileUri, option, emitter)
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * tryOnError is used because the downstream may already be disposed. In that case the mapped
     * error is dropped instead of being routed to the RxJava global error handler.
     */
    internal class DfuErrorConsumer(
        private val emitter: ObservableEmitter<Int>
    ) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            emitter.tryOnError(mapDfuError(t))
        }
    }

    /**
     * Looks up errorType first and then errorCode. Any pair not listed, and any throwable that is
     * not an FcDfuException (null included), gives code 0. Example: errorType 2 with errorCode 5
     * gives 4, while errorType 3 with errorCode 1 gives 0.
     */
    fun mapDfuError(e: Throwable?): WKFileTransferException {
        if (e is FcDfuException) {
            val errorType = e.errorType
            val errorCode = e.errorCode
            return WKFileTransferException(
                errorCode = when (errorType) {
                    1 -> {
                        when (errorCode) {
                            1 -> 1
                            2 -> 1
                            3 -> 7
                            4 -> 7
                            else -> 0
                        }
                    }
                    2 -> {
                        when (errorCode) {
                            1 -> 3
                            2 -> 6
                            3 -> 3
                            4 -> 3
                            5 -> 4
                            else -> 0
                        }
                    }
                    3 -> {
                        when (errorCode) {
                            2 -> 5
                            3 -> 8
                            else -> 0
                        }
                    }
                    5 -> {
                        when (errorCode) {
                            2147483644 -> 8
                            else -> 0
                        }
                    }
                    else -> 0
                },
                message = e.errorMessage,
                cause = e
            )
        } else {
            // This branch carries no message and no cause.
            return WKFileTransferException(0)
        }
    }

    /**
     * 100 is emitted only here, after start completes, because clampProgress caps state updates at
     * 99.
     */
    private fun emitCompletion(emitter: ObservableEmitter<Int>) {
        emitter.onNext(100)
        emitter.onComplete()
    }

    /**
     * Stops both streams first so no consumer keeps delivering, then releases the manager.
     */
    private fun releaseDfu(
        stateDisposable: Disposable,
        startDisposable: Disposable,
        dfuManager: FcDfuManager
    ) {
        stateDisposable.dispose()
        startDisposable.dispose()
        dfuManager.release()
    }

    /**
     * A new manager is created on each call, and the progress subscription is made before start is
     * called.
     */
    private fun runDfu(
        connector: FcConnector,
        dfuType: FcDfuManager.DfuType,
        fileUri: Uri,
        option: Byte,
        emitter: ObservableEmitter<Int>
    ) {
        val dfuManager = connector.newDfuManager(true)
        val stateSub = dfuManager.observerStateProgress().subscribe(object : Consumer<FcDfuManager.StateProgress> {
            override fun accept(stateProgress: FcDfuManager.StateProgress) {
                //ignore clamp at clearing cache stage
                val progress = if (stateProgress.state == FcDfuManager.State.CLEARING_CACHE) {
                    0
                } else {
                    stateProgress.clampProgress()
                }
                emitter.onNext(if (progress < 0) 0 else progress)
            }
        })
        // Completion leads to emitCompletion; failures go through DfuErrorConsumer and are mapped
        // with mapDfuError.
        val startSub = dfuManager.start(dfuType, fileUri, option)
            .subscribe({
                emitCompletion(emitter)
            }, DfuErrorConsumer(emitter))

        // The cancellable runs when the downstream disposes, and also after onComplete or onError.
        // Those calls dispose the emitter. If start already finished synchronously, the emitter is
        // disposed and the cancellable runs at once, so the manager is still released.
        emitter.setCancellable {
            releaseDfu(stateSub, startSub, dfuManager)
        }
    }
}
