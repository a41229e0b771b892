/*
 * Runs on the io scheduler and lists the server's "logs" entries, then downloads them one at a
 * time into the given directory. While each file streams it emits Progress events, and once the
 * file is saved it emits Ready with that file and its length. Disposal stops the loop between
 * files and also inside a download. Any exception ends the stream as one of the server's PullError
 * codes.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.content.Context
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/**
 * Pulls the glasses' log files from their file server (see [AbMateFileServer]): the progress of
 * each, then the saved file.
 */
internal class AbMateLogFilePuller(context: Context, isP2p: Boolean) {

    private val server = AbMateFileServer(context, isP2p)

    /** Fails with one of the pull codes. */
    fun pull(endpointAddress: String, dir: File): Observable<WKFileTransferEvent> = Observable.create<WKFileTransferEvent> { emitter ->
        try {
            for (entry in server.list(endpointAddress, KIND)) {
                // Checked before each file and again after its download, so no event is emitted
                // after disposal.
                if (emitter.isDisposed) return@create
                val file = server.download(endpointAddress, KIND, entry, dir, emitter::isDisposed) {
                    emitter.onNext(WKFileTransferEvent.Progress(entry.id, it))
                }
                if (emitter.isDisposed) return@create
                emitter.onNext(WKFileTransferEvent.Ready(WKFileInfo(entry.id, entry.name, file, entry.extra, file.length())))
            }
            emitter.onComplete()
        } catch (e: Exception) {
            // Every failure, whether from the listing, the HTTP status or the write, goes through
            // pullError: for example a 404 becomes NOT_FOUND and a refused connection becomes
            // CONNECT_ERROR.
            emitter.tryOnError(AbMateFileServer.pullError(e))
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        private const val KIND = "logs"

        // Re-exported so that callers of this puller can match a failure against these constants
        // without using the server class.
        val BUSY = AbMateFileServer.BUSY
        val INVALID_REQUEST = AbMateFileServer.INVALID_REQUEST
        val UNSUPPORTED_METHOD = AbMateFileServer.UNSUPPORTED_METHOD
        val UNAUTHORIZED = AbMateFileServer.UNAUTHORIZED
        val NOT_FOUND = AbMateFileServer.NOT_FOUND
        val INTERNAL_SERVER_ERROR = AbMateFileServer.INTERNAL_SERVER_ERROR
        val IO_ERROR = AbMateFileServer.IO_ERROR
        val CONNECT_ERROR = AbMateFileServer.CONNECT_ERROR
    }
}
