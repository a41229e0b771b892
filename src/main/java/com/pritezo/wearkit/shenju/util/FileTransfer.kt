/*
 * Sends one file to the watch through the SDK transfer API and turns its states into a 0–100
 * progress stream, mapping SDK transfer errors to WKFileTransferException codes.
 */
package com.pritezo.wearkit.shenju.util

import com.base.sdk.exception.WmTransferError
import com.base.sdk.exception.WmTransferException
import com.base.sdk.port.FileType
import com.base.sdk.port.State
import com.base.sdk.port.WmTransferState
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.mapError
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import java.io.File

internal fun toFileTransferError(e: Throwable): Throwable {
    return mapTransferException(e)
}

/**
 * doFinally cancels the transfer after success, after error and on disposal.
 */
internal fun SJUniWatch.sendFile(fileType: FileType, file: File): Observable<Int> {
    return wmTransferFile.startTransfer(fileType, listOf(file))
        .mapError(ErrorMapper)
        .map(ProgressMapper)
        .doFinally { wmTransferFile.cancelTransfer() }
}

/**
 * The four listed WmTransferError values get their own codes and any other gives code 0;
 * throwables that are not WmTransferException pass through unchanged.
 */
private fun mapTransferException(e: Throwable): Throwable {
    return if (e is WmTransferException) {
        val error = e.error
        var code: Int = 0
        when (error) {
            WmTransferError.ERROR_LOW_POWER -> {
                code = 5
            }
            WmTransferError.ERROR_LOW_MEMORY -> {
                code = 2
            }
            WmTransferError.ERROR_FILE_EXCEPTION -> {
                code = 3
            }
            WmTransferError.ERROR_DISCONNECT -> {
                code = 9
            }
            else -> {}
        }
        WKFileTransferException(code)
    } else e
}

private object ErrorMapper : Function<Throwable, Throwable> {
    override fun apply(throwable: Throwable): Throwable {
        return mapTransferException(throwable)
    }
}

private object ProgressMapper : Function<WmTransferState, Int> {
    override fun apply(it: WmTransferState): Int {
        return when (it.state) {
            State.PRE_TRANSFER -> 0
            // Clamping to 1–99 means 0 and 100 come only from PRE_TRANSFER and SUCCESS; a raw 0
            // reports 1 and a raw 100 reports 99.
            State.TRANSFERRING -> if (it.progress < 1) 1 else if (it.progress > 99) 99 else it.progress
            // FAIL ends the stream with code 0.
            State.FAIL -> throw WKFileTransferException(0)
            State.SUCCESS -> 100
        }
    }
}
