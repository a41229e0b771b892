/*
 * Uploads album images to the device and manages the album directory through the shared
 * FileAbility. addFile asks the device for its album shape, encodes the picked image for that
 * shape into a .bin file, then streams it with addFile2 and passes its Int emissions on unchanged.
 * Delete, space and listing calls go straight to FileAbility with FileType2.ALBUM, and listing
 * keeps only .bin names.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.apis.ability.file.FcAlbumAbility
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlbumShape
import com.pritezo.wearkit.base.utils.FileUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import timber.log.Timber

internal class AlbumFileAbility(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility
) : FcAlbumAbility {

    companion object {
        private const val binExtension = ".bin"
    }

    override fun isSupport(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ALBUM)
    }

    override fun addFile(uri: Uri): Observable<Int> {
        // The shape must be known before encoding, so the conversion runs in map on the shape
        // result; any FcDfuException thrown there ends the Observable with that error before any
        // upload starts.
        return connector.settingsFeature.requestAlbumShape().map {
            convertUriToFile(it, uri)
        }.subscribeOn(Schedulers.io()).flatMapObservable {
            return@flatMapObservable fileClient.addFile2(it, FileType2.ALBUM)
        }
    }

    /**
     * The temp file only supplies a path: the bin file takes its name with the extension swapped,
     * e.g. photo.jpg becomes photo.bin, while the encoder reads the image again from the uri.
     */
    private fun convertUriToFile(albumShape: FcAlbumShape, uri: Uri): File {
        val tempFile = FileUtil.uriTempFile(connector.application, uri)
        if (tempFile != null) {
            val binFile = FileUtil.changeExtension(tempFile, binExtension)
            if (binFile != null) {
                val bytes = try {
                    AlbumFileEncoder.encodeAlbum(connector.application, albumShape, uri)
                } catch (e: Exception) {
                    Timber.w(e)
                    // Encoder failures become file(4); a null temp file, a null rename or a failed
                    // write all fall through to the final file(1) throw.
                    throw FcDfuException.file(4)
                }
                try {
                    binFile.writeBytes(bytes)
                    return binFile
                } catch (e: Exception) {
                    Timber.w(e)
                }
            }
        }
        throw FcDfuException.file(1)
    }

    override fun deleteFile(name: String): Completable {
        return fileClient.deleteFile2(name, FileType2.ALBUM)
    }

    override fun requestDirSpace(): Single<FcDirSpace> {
        return fileClient.getDirSpace(FileType2.ALBUM)
    }

    override fun requestFiles(): Single<List<String>> {
        return fileClient.requestFiles(FileType2.ALBUM).map { fileNames ->
            fileNames.filter {
                // The match ignores case, so PIC.BIN is kept and every other name is dropped.
                it.endsWith(binExtension, true)
            }
        }
    }
}
