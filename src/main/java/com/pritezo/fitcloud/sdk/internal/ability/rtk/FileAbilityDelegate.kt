/*
 * Puts an optional file client behind the FileAbility interface, so callers always get back a
 * reactive type. Each method reads the client field and, if it is set, passes the call through
 * unchanged. Otherwise it returns a stream of the matching type that has already failed. The
 * client is built only once, in the initializer, and nothing here reassigns it, so a construction
 * failure leaves this instance unsupported from then on.
 */
package com.pritezo.fitcloud.sdk.internal.ability.rtk

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.FileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.FileType2
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.io.File

/**
 * Forwards file operations to [RtkFileClient]; if it could not be created,
 * every operation fails with [FcUnSupportFeatureException].
 */
internal class FileAbilityDelegate(connector: FcConnectorImpl) : FileAbility {

    /**
     * This is public and mutable, so outside code may replace it or set it to null. Each method
     * reads it again on every call, so a change affects the next call.
     */
    var delegate: FileAbility? = null

    init {
        // Catching Throwable also traps Errors, not just Exceptions. The field then stays null and
        // the constructor never throws.
        try {
            delegate = RtkFileClient(connector)
        } catch (t: Throwable) {
            // The failure is only logged. Later calls report unsupported, and the cause is not
            // passed on.
            Timber.w(t)
        }
    }

    override fun addFile2(file: File, category: FileType2, fileName: String?): Observable<Int> {
        delegate?.let {
            return it.addFile2(file, category, fileName)
        }
        // The error is emitted when the stream is subscribed, not thrown here, so callers handle
        // it through onError.
        return Observable.error(FcUnSupportFeatureException())
    }

    override fun deleteFile2(name: String, category: FileType2): Completable {
        delegate?.let {
            return it.deleteFile2(name, category)
        }
        return Completable.error(FcUnSupportFeatureException())
    }

    override fun clearFiles(category: FileType2): Completable {
        delegate?.let {
            return it.clearFiles(category)
        }
        return Completable.error(FcUnSupportFeatureException())
    }

    override fun getFileCount(category: FileType2): Single<Int> {
        delegate?.let {
            return it.getFileCount(category)
        }
        return Single.error(FcUnSupportFeatureException())
    }

    override fun requestFiles(category: FileType2): Single<List<String>> {
        delegate?.let {
            return it.requestFiles(category)
        }
        return Single.error(FcUnSupportFeatureException())
    }

    override fun listFiles(category: FileType2): Single<List<FcFileInfo>> {
        delegate?.let {
            return it.listFiles(category)
        }
        return Single.error(FcUnSupportFeatureException())
    }

    override fun getDirSpace(category: FileType2): Single<FcDirSpace> {
        delegate?.let {
            return it.getDirSpace(category)
        }
        return Single.error(FcUnSupportFeatureException())
    }

    override fun sendFile(category: FileType2, saveDir: File): Observable<FcFileTransferEvent> {
        delegate?.let {
            return it.sendFile(category, saveDir)
        }
        return Observable.error(FcUnSupportFeatureException())
    }

    override fun release() {
        // With no client this returns quietly, while the other methods report an error.
        delegate?.release()
    }
}
