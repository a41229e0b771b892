/*
 * Uploads text books to the device as UTF-8 .txt files and manages the e-book directory through
 * FileAbility. addFile picks a source file, makes sure its name ends in .txt, streams it with
 * addFile2, and deletes it afterwards when it was a temporary copy. The same scheme-and-charset
 * test decides both whether a copy is made and whether it is deleted.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toFile
import com.pritezo.fitcloud.sdk.apis.ability.file.FcEBookAbility
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.encodingTo
import com.pritezo.wearkit.base.utils.FileUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.nio.charset.Charset

internal class EBookFileAbility(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility
) : FcEBookAbility {

    companion object {
        private const val txtExtension = ".txt"
    }

    override fun isSupport(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.EBOOK)
    }

    override fun addFile(uri: Uri, charset: Charset): Observable<Int> {
        // Only a file uri already in UTF-8 is sent as is; a content uri or any other charset, e.g.
        // a GBK text file, is copied and re-encoded to UTF-8 on an io thread.
        val tempXFile = if (uri.scheme == ContentResolver.SCHEME_FILE && charset == Charsets.UTF_8) {
            Single.just(uri.toFile())
        } else {
            Single.create<File> {
                // An exception thrown by readUriToFile inside create reaches the subscriber as an
                // error rather than escaping.
                it.onSuccess(readUriToFile(uri, charset))
            }.subscribeOn(Schedulers.io())
        }
        return tempXFile.map { tempFile ->
            if (!tempFile.name.endsWith(txtExtension, true)) {
                FileUtil.changeExtension(tempFile, txtExtension)
                    ?: throw FcDfuException.file(1)
            } else {
                tempFile
            }
        }.flatMapObservable { txtFile ->
            fileClient.addFile2(txtFile, FileType2.EBOOK).doFinally {
                if (uri.scheme != ContentResolver.SCHEME_FILE || charset != Charsets.UTF_8) {
                    //Cleanup temp files
                    runCatching { txtFile.delete() }
                }
            }
        }
    }

    /**
     * Copies the uri content into a temp file, re-encoded as UTF-8.
     */
    private fun readUriToFile(fileUri: Uri, charset: Charset): File {
        val context = connector.application
        // A null temp file fails with file(1) and a stream that cannot be opened fails with
        // file(4); use closes the stream even if re-encoding throws.
        val tempFile = FileUtil.uriTempFile(context, fileUri) ?: throw FcDfuException.file(1)
        val inputStream = context.contentResolver.openInputStream(fileUri) ?: throw FcDfuException.file(4)
        inputStream.use {
            it.encodingTo(tempFile, charset, Charsets.UTF_8)
        }
        return tempFile
    }

    override fun deleteFile(name: String): Completable {
        return fileClient.deleteFile2(name, FileType2.EBOOK)
    }

    override fun requestDirSpace(): Single<FcDirSpace> {
        return fileClient.getDirSpace(FileType2.EBOOK)
    }

    override fun requestFiles(): Single<List<String>> {
        return fileClient.requestFiles(FileType2.EBOOK).map { fileNames ->
            fileNames.filter {
                it.endsWith(txtExtension, true)
            }
        }
    }
}
