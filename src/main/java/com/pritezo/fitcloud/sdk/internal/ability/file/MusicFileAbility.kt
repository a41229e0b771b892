/*
 * Exposes music file operations by wrapping a FileAbility client with the MUSIC category. To add a
 * file from a uri, a file uri is used directly, while any other uri is first copied into a
 * temporary file on the io scheduler. That temporary copy is deleted after a failed extension
 * check or once the transfer terminates. Listing keeps only .mp3 names, and change notifications
 * come from the connector's message stream.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toFile
import com.pritezo.fitcloud.sdk.apis.ability.file.FcMusicAbility
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.base.utils.FileUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

internal class MusicFileAbility(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility,
) : FcMusicAbility {

    companion object {
        const val MP3_SUFFIX = ".mp3"
    }

    /**
     * The suffix match ignores case, so "Song.MP3" is kept while "a.wav" is dropped.
     */
    override fun requestFiles(): Single<List<String>> {
        return fileClient.requestFiles(FileType2.MUSIC).map { names: List<String> ->
            names.filter { it.endsWith(MP3_SUFFIX, true) }
        }
    }

    override fun requestDirSpace(): Single<FcDirSpace> {
        return fileClient.getDirSpace(FileType2.MUSIC)
    }

    override fun addFile(uri: Uri): Observable<Int> {
        val isFileUri = uri.scheme == ContentResolver.SCHEME_FILE
        val fileSingle: Single<File> = if (isFileUri) {
            Single.just(uri.toFile())
        } else {
            Single.create<File> { emitter -> copyUriToTempFile(uri, emitter) }
                .subscribeOn(Schedulers.io())
        }
        return fileSingle.flatMapObservable { file ->
            if (!file.name.endsWith(MP3_SUFFIX, true)) {
                // Only temp copies are deleted; the file behind a file uri is left in place.
                if (!isFileUri) {
                    runCatching { file.delete() }
                }
                Observable.error(FcDfuException.file(5, "File extension required .mp3"))
            } else {
                // Temp copies made from content uris are removed once the transfer ends
                fileClient.addFile2(file, FileType2.MUSIC).doFinally {
                    if (!isFileUri) {
                        runCatching { file.delete() }
                    }
                }
            }
        }
    }

    /**
     * An exception thrown while copying propagates out of the Single.create block and reaches the
     * subscriber as an error instead of a success.
     */
    private fun copyUriToTempFile(uri: Uri, emitter: SingleEmitter<File>) {
        val file = uriTempFile(uri)
        emitter.onSuccess(file)
    }

    /**
     * Fails with file error 1 when no temp file can be created and with error 4 when the resolver
     * returns no stream; the whole uri content is copied before the file is returned.
     */
    private fun uriTempFile(uri: Uri): File {
        val file = FileUtil.uriTempFile(connector.application, uri)
            ?: throw FcDfuException.file(1)
        connector.application.contentResolver.openInputStream(uri).use { inputStream ->
            if (inputStream == null) {
                throw FcDfuException.file(4)
            }
            FileOutputStream(file).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        return file
    }

    /**
     * Emits Unit for each EVENT_MUSIC_FILE_CHANGE message and discards the message itself.
     */
    override fun observeFileChange(): Observable<Unit> {
        return connector.messageSubject.filter { it.type == FcMessageType.EVENT_MUSIC_FILE_CHANGE }.map { }
    }

    override fun deleteFile(name: String): Completable {
        return fileClient.deleteFile2(name, FileType2.MUSIC)
    }

    override fun isSupport(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SONG_PUSH)
    }
}
