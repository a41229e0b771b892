/*
 * Sends MP3 music files to the watch through the SJUniWatch SDK and reports the watch's music
 * storage, implementing WKMusicAbility. addFile turns a Uri into a local File: file: URIs are used
 * directly, and other URIs are copied into a temporary file on the IO scheduler. It then checks
 * the .mp3 extension, streams the file with sendFile and deletes any temporary copy afterwards.
 * Deleting and listing files are reported as unsupported, and the storage query maps the SDK's
 * storage info.
 */
package com.pritezo.wearkit.shenju.ability.file

import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toFile
import com.base.sdk.entity.common.WmDeviceStorageInfo
import com.base.sdk.entity.common.WmStorageType
import com.base.sdk.port.FileType
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.shenju.util.sendFile
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

class SjMusicAbility(rawSDK: SJUniWatch) : WKMusicAbility {

    private val sdk = rawSDK

    override val compat: WKMusicAbility.Compat = object : WKMusicAbility.Compat {
        override val isSupport: Boolean get() {
            // Any positive support state counts as supported, so zero or a negative value reports
            // the ability as unavailable.
            return sdk.functionSupportState.supportTransferMusicState > 0
        }

        override val isSupportDelete: Boolean get() {
            return false
        }

        override val isSupportRequest: Boolean get() {
            return false
        }
    }

    override fun addFile(uri: Uri, extra: String?): Observable<Int> {
        // Only file: URIs name a path that can be used as it is; content and other schemes are
        // copied, and only that copy is deleted later.
        val isFileUri = uri.scheme == ContentResolver.SCHEME_FILE
        return if (isFileUri) {
            Single.just(uri.toFile())
        } else {
            // An exception thrown while copying inside create reaches subscribers as an error
            // rather than escaping to the caller, and subscribeOn moves the stream reading off the
            // subscribing thread.
            Single.create<File> {
                emitTempFile(uri, it)
            }.subscribeOn(Schedulers.io())
        }.flatMapObservable { file ->
            if (!file.name.endsWith(".mp3", true)) {
                if (!isFileUri) {
                    runCatching { file.delete() }
                }
                Observable.error(WKFileTransferException(4, "File extension required .mp3"))
            } else {
                // doFinally runs on completion, on error and on disposal, so a cancelled transfer
                // still removes the temporary copy.
                sdk.sendFile(FileType.MUSIC, file).doFinally {
                    // Only temporary copies are deleted
                    if (!isFileUri) {
                        runCatching { file.delete() }
                    }
                }
            }
        }
    }

    /**
     * copy the contents of a Uri to a temporary file
     */
    private fun copyUriToTempFile(uri: Uri): File {
        val context = sdk.mContext
        // Error code 3 is raised both when no temporary file can be made and when the Uri cannot
        // be opened for reading.
        val tempFile = FileUtil.uriTempFile(context, uri)?.also {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(it).use { output ->
                    input.copyTo(output)
                }
            } ?: throw WKFileTransferException(3)
        } ?: throw WKFileTransferException(3)
        return tempFile
    }

    /**
     * emit a temporary file
     */
    private fun emitTempFile(uri: Uri, emitter: SingleEmitter<File>) {
        val file = copyUriToTempFile(uri)
        emitter.onSuccess(file)
    }

    /**
     * Fails on subscription, in line with compat.isSupportDelete being false.
     */
    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return sdk.getDeviceStorageInfo(WmStorageType.MUSIC_STORAGE).map(DirSpaceMapper)
    }

    private object DirSpaceMapper : Function<WmDeviceStorageInfo, WKDirSpace> {
        override fun apply(info: WmDeviceStorageInfo): WKDirSpace {
            // The first field is fixed at -1, and only info.memory comes from the device.
            return WKDirSpace(-1, info.memory)
        }
    }
}
