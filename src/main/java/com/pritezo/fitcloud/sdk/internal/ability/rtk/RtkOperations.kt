/*
 * Wraps the callback-based requests of the Realtek playback client in Rx types. Each call
 * registers a one-off callback, arranges its removal, then sends the request. The callback's
 * answer ends the stream, and a false return from the request fails it. All calls but sendFile
 * give up after thirty seconds. sendFile needs the RtkDeviceInfo that fetchInfo yields, for its
 * packet size.
 */
package com.pritezo.fitcloud.sdk.internal.ability.rtk

import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.realsil.sdk.audioconnect.localplayback.LocalPlaybackModelClient
import com.realsil.sdk.audioconnect.localplayback.entity.SongInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The requests of the Realtek playback model as Rx streams: each registers a callback, sends its
 * request and ends with the device's answer, or fails when the request could not be sent or no
 * answer came in [TIMEOUT_SECONDS].
 */
internal object RtkOperations {

    /**
     * Applied through timeout() to the four query calls; a timeout disposes the emitter, which
     * unregisters the callback.
     */
    private const val TIMEOUT_SECONDS = 30L

    /**
     * A new exception for each failure, so each error carries its own stack trace.
     */
    private fun notSent() = IllegalStateException("request not sent")

    fun fetchInfo(client: LocalPlaybackModelClient): Single<RtkDeviceInfo> {
        return Single.create<RtkDeviceInfo> { emitter ->
            val callback = object : LocalPlaybackModelClient.Callback() {
                override fun onDeviceInfo(sendPacketSize: Int, bufferCheckSize: Int, protocolVersion: Int, rwsStatus: Int, supportFormats: Int) {
                    emitter.onSuccess(RtkDeviceInfo(sendPacketSize, bufferCheckSize, protocolVersion, rwsStatus, supportFormats))
                }
            }
            // Registered before the query is sent, so an answer that arrives at once still finds
            // its callback.
            client.registerCallback(callback)
            // Runs when the Single succeeds, fails, times out or is disposed, so the callback is
            // removed after one answer.
            emitter.setCancellable { client.unregisterCallback(callback) }
            // tryOnError rather than onError: if the callback already answered during the send,
            // the false return is dropped instead of becoming an undeliverable error.
            if (!client.queryDeviceInfo()) emitter.tryOnError(notSent())
        }.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    fun listSongs(client: LocalPlaybackModelClient): Single<List<SongInfo>> {
        return Single.create<List<SongInfo>> { emitter ->
            val callback = object : LocalPlaybackModelClient.Callback() {
                override fun onSongList(songs: List<SongInfo>) {
                    emitter.onSuccess(songs)
                }
            }
            client.registerCallback(callback)
            emitter.setCancellable { client.unregisterCallback(callback) }
            if (!client.querySongList()) emitter.tryOnError(notSent())
        }.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    fun getDirSpace(client: LocalPlaybackModelClient): Single<FcDirSpace> {
        return Single.create<FcDirSpace> { emitter ->
            val callback = object : LocalPlaybackModelClient.Callback() {
                override fun onStorage(total: Long, free: Long) {
                    emitter.onSuccess(FcDirSpace(total, free))
                }
            }
            client.registerCallback(callback)
            emitter.setCancellable { client.unregisterCallback(callback) }
            if (!client.queryStorage()) emitter.tryOnError(notSent())
        }.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    fun deleteSong(client: LocalPlaybackModelClient, song: SongInfo): Completable {
        return Completable.create { emitter ->
            val callback = object : LocalPlaybackModelClient.Callback() {
                override fun onSongDeleted(song: SongInfo, status: Int) {
                    // Any deletion report completes or fails this call, whichever song it names; a
                    // nonzero status always maps to file code 3, not to the status itself.
                    if (status == 0) emitter.onComplete() else emitter.tryOnError(FcDfuException.file(3))
                }
            }
            client.registerCallback(callback)
            emitter.setCancellable { client.unregisterCallback(callback) }
            if (!client.deleteSong(song)) emitter.tryOnError(notSent())
        }.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /** Sends [file] in packets of the device's size; emits the progress in percent. */
    fun sendFile(client: LocalPlaybackModelClient, info: RtkDeviceInfo, file: File): Observable<Int> {
        // No timeout here: the stream lasts until the transfer result arrives, the request fails
        // to start, or the subscriber disposes.
        return Observable.create { emitter ->
            val callback = object : LocalPlaybackModelClient.Callback() {
                override fun onTransferProgress(progress: Int) {
                    emitter.onNext(progress)
                }

                override fun onTransferResult(status: Int) {
                    // Status 0 is success; any other status becomes a file error carrying that
                    // status as its code, e.g. status 5 gives FcDfuException.file(5).
                    if (status == 0) emitter.onComplete() else emitter.tryOnError(FcDfuException.file(status))
                }
            }
            client.registerCallback(callback)
            emitter.setCancellable { client.unregisterCallback(callback) }
            if (!client.sendSong(file, info.sendPacketSize)) emitter.tryOnError(notSent())
        }
    }
}
