/*
 * Gets a song from a content URI onto the wearable's music storage and reads that storage's free
 * space and file names. startTransfer may first run compressFile for songs over 4 MiB. If that
 * yields no file, it uses copyFile instead. Both write to the same cache path from
 * getAudioTempFile, and the resulting local file URI goes to addFile, whose progress observable is
 * returned. The Mp3Converter is shared: it is created lazily in compressFile and freed by
 * release().
 */
package com.pritezo.aibuds

import android.content.Context
import android.net.Uri
import com.github.rennelio.audiokit.CancelSignal
import com.github.rennelio.audiokit.Mp3Converter
import com.pritezo.aibuds.files.AppFiles
import com.pritezo.aibuds.model.SongInfo
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import io.reactivex.rxjava3.core.Observable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

class PlaybackClientHelper(deviceManager: DeviceManager) {

    companion object {
        private const val TAG = "SongPush"
    }

    private val musicAbility = deviceManager.wearkit.musicAbility

    private var mp3Converter: Mp3Converter? = null

    fun release() {
        mp3Converter?.release()
    }

    fun getSongPushParams(): SongPushParams {
        // blockingGet holds the calling thread until the device answers. The name list is only
        // requested when compat reports request support; otherwise it is null, which means it was
        // not fetched, as opposed to an empty list.
        val dirSpace = musicAbility.requestDirSpace().blockingGet()
        val isSupportRequest = musicAbility.compat.isSupportRequest
        val songsArray = if (isSupportRequest) {
            musicAbility.requestFiles().blockingGet().mapNotNull {
                it.name
            }
        } else {
            null
        }
        return SongPushParams(dirSpace.free, songsArray, isSupportRequest)
    }

    fun deleteSong(song: String) {
        Timber.tag(TAG).i("deleteSong start")
        // The subscription is not kept, so the delete cannot be cancelled and a failure is only
        // logged.
        musicAbility.deleteFile(song).subscribe({}, { Timber.tag(TAG).w(it, "deleteSong fail") })
    }

    private fun getAudioTempFile(context: Context, audioInfo: SongInfo): File? {
        val dirCache = AppFiles.dirCache(context) ?: return null
        // A null or empty song name becomes "unknown", so all unnamed songs map to the same cache
        // path.
        val f = File(dirCache, audioInfo.name.orEmpty().ifEmpty { "unknown" })
        return f
    }

    private suspend fun copyFile(context: Context, audioInfo: SongInfo): File? {
        val targetFile = getAudioTempFile(context, audioInfo) ?: return null
        return withContext(Dispatchers.IO) {
            try {
                context.contentResolver.openInputStream(Uri.parse(audioInfo.url))?.use { inputStream ->
                    targetFile.outputStream().use { outputStream ->
                        val buffer = ByteArray(1024 * 4)
                        // isActive is checked before each 4 KiB read, so cancelling the coroutine
                        // stops the copy. A read of 0 or -1 ends the loop.
                        while (isActive) {
                            val len = inputStream.read(buffer)
                            if (len > 0) {
                                outputStream.write(buffer, 0, len)
                            } else {
                                break
                            }
                        }
                    }
                } ?: return@withContext null
                // A copy cancelled during the loop returns null rather than a partial file.
                return@withContext if (isActive) targetFile else null
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                return@withContext null
            }
        }
    }

    private fun compressFile(context: Context, audioInfo: SongInfo): Flow<File> {
        return callbackFlow {
            // The converter is reused across calls, so repeated transfers share one instance.
            if (mp3Converter == null) {
                mp3Converter = Mp3Converter()
            }
            val targetFile = getAudioTempFile(context, audioInfo)
            if (targetFile == null) {
                // Closing without emitting makes collect finish with no value, so startTransfer
                // falls back to copyFile.
                close()
                return@callbackFlow
            }
            val cancelSignal = CancelSignal()
            launch(Dispatchers.IO) {
                try {
                    mp3Converter!!.convert(context, Uri.parse(audioInfo.url), targetFile, cancelSignal)
                    // convert can return normally after cancellation, and this check keeps a
                    // half-written file from being emitted.
                    if (!cancelSignal.isCancelled) {
                        Timber.tag(TAG).i("compressFile success")
                        trySendBlocking(targetFile)
                    } else {
                        Timber.tag(TAG).i("compressFile cancel")
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).w(e, "compressFile fail")
                }
                // The flow is closed on success, cancellation and failure alike. Exceptions are
                // logged, not rethrown, so the collector never sees an error.
                close()
            }
            awaitClose {
                Timber.tag(TAG).i("compress close")
                // This runs when the flow closes or the collecting coroutine is cancelled.
                // Cancelling the signal stops a conversion still in progress.
                cancelSignal.cancel()
            }
        }
    }

    /**
     * Starts transferring the song to the device and returns the transfer progress observable.
     *
     * Throws [TransferFileException] if no local file could be prepared for the transfer.
     */
    suspend fun startTransfer(
        context: Context,
        audioInfo: SongInfo,
        compress: Boolean,
    ): Observable<Int> {
        // Try to compress to lower bitrate if need.
        var file: File? = null
        // The threshold is 4,194,304 bytes: a size of 5,000,000 tries compression, while 4,000,000
        // goes straight to copyFile.
        if (compress && audioInfo.size > 1024 * 1024 * 4) {
            Timber.tag(TAG).i("compress start")
            compressFile(context, audioInfo).collect {
                file = it
            }
        }

        // Copy to local dir if can't get from compress
        file = file ?: copyFile(context, audioInfo)

        // Code 1 means neither compression nor copying produced a file.
        val fileUri = file?.let { Uri.fromFile(it) } ?: throw TransferFileException(1)
        return musicAbility.addFile(fileUri, audioInfo.artist)
    }

}
