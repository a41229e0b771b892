/*
 * Offers two reads of the server's "media" kind, both on the io scheduler. requestFiles lists the
 * entries once and turns them into name-and-size file infos, and it turns a listing failure into
 * one of the nested exception types. pull lists the entries again and downloads each one into a
 * directory. For each file it emits two Status events, then Progress percents, then Ready with the
 * file and its extra string. Its failures use the shared PullError codes instead of the nested
 * types.
 */
package com.pritezo.wearkit.abmate.internal.builtin.wifi

import android.content.Context
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONException
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Lists and pulls the glasses' media files from their file server (see [AbMateFileServer]).
 */
internal class AbMateMediaFilePuller(context: Context, isP2p: Boolean) {

    private val server = AbMateFileServer(context, isP2p)

    /** What a pull reports for each file: its link state, its progress, and the saved file. */
    sealed class Event {
        // status is one of the STATUS constants below, and value is 0 in every Status this class
        // emits.
        data class Status(val id: Int, val status: Int, val value: Int) : Event()
        data class Progress(val id: Int, val value: Int) : Event()
        data class Ready(val id: Int, val fileName: String, val filePair: Pair<File, String?>) : Event()
    }

    class BadRequestException(cause: Throwable) : Exception(cause)
    /**
     * This nested class shadows java.io.IOException throughout this file, so the bare name here
     * means this wrapper.
     */
    class IOException(cause: Throwable) : Exception(cause)
    class TlsException(cause: Throwable) : Exception(cause)
    class ForbiddenException(cause: Throwable) : Exception(cause)
    /**
     * Thrown only by requestFiles; pull just completes when the list is empty.
     */
    class EmptyFileException : Exception("no media files")
    class DataException(cause: Throwable) : Exception(cause)
    class ServerException(cause: Throwable) : Exception(cause)
    class TimeoutException(cause: Throwable) : Exception(cause)
    class NetworkException(cause: Throwable) : Exception(cause)

    /** The media files on the glasses; an empty list fails with [EmptyFileException]. */
    fun requestFiles(endpointAddress: String): Observable<List<com.pritezo.wearkit.apis.model.file.WKFileInfo>> =
        Observable.fromCallable {
            val files = try {
                server.list(endpointAddress, KIND)
            } catch (e: Exception) {
                // Wraps the cause so the caller can tell how the listing failed; for example HTTP
                // 401 becomes ForbiddenException and malformed JSON becomes DataException.
                throw listError(e)
            }
            if (files.isEmpty()) throw EmptyFileException()
            files.map { com.pritezo.wearkit.apis.model.file.WKFileInfo(it.name, it.size) }
        }.subscribeOn(Schedulers.io())

    /** Pulls every media file into [dir]; fails with one of the pull codes. */
    fun pull(endpointAddress: String, dir: File): Observable<Event> = Observable.create<Event> { emitter ->
        try {
            for (entry in server.list(endpointAddress, KIND)) {
                if (emitter.isDisposed) return@create
                emitter.onNext(Event.Status(entry.id, STATUS_PREPARING, 0))
                emitter.onNext(Event.Status(entry.id, STATUS_TRANSFERRING, 0))
                // Passing isDisposed as the cancel check stops the byte loop soon after the
                // subscriber disposes.
                val file = server.download(endpointAddress, KIND, entry, dir, emitter::isDisposed) {
                    emitter.onNext(Event.Progress(entry.id, it))
                }
                // A download cut short by disposal emits no Ready.
                if (emitter.isDisposed) return@create
                emitter.onNext(Event.Ready(entry.id, entry.name, file to entry.extra))
            }
            emitter.onComplete()
        } catch (e: Exception) {
            emitter.tryOnError(AbMateFileServer.pullError(e))
        }
    }.subscribeOn(Schedulers.io())

    /**
     * The 400 and 401/403 branches come before the catch-all HTTP branch, so any other status,
     * such as 404 or 503, becomes ServerException. NoRouteToHostException is not a
     * ConnectException, so it falls through to the nested IOException.
     */
    private fun listError(e: Exception): Exception = when {
        e is AbMateFileServer.HttpStatusException && e.code == 400 -> BadRequestException(e)
        e is AbMateFileServer.HttpStatusException && (e.code == 401 || e.code == 403) -> ForbiddenException(e)
        e is AbMateFileServer.HttpStatusException -> ServerException(e)
        e is JSONException -> DataException(e)
        e is SSLException -> TlsException(e)
        e is SocketTimeoutException -> TimeoutException(e)
        e is ConnectException || e is UnknownHostException -> NetworkException(e)
        else -> IOException(e)
    }

    companion object {
        private const val KIND = "media"

        const val STATUS_IDLE = 0
        const val STATUS_PREPARING = 1
        const val STATUS_TRANSP_PREPARED = 2
        const val STATUS_TRANSFERRING = 3

        /**
         * These are the same PullError instances as the server's, so either set of constants
         * matches a pull failure.
         */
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
