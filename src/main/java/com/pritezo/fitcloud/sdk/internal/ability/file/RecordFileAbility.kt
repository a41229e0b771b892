/*
 * Exposes recording files on the device: count, list, pull, delete and clear, plus the Opus
 * bitrate setting and change notifications. Every device call except observeFileChange is chained
 * after ensureSupport, so it fails with FcUnSupportFeatureException unless the device reports both
 * the file-pull and file-client features. File work is delegated to FileAbility with
 * FileType2.RECORD.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.apis.ability.file.FcFileAbility
import com.pritezo.fitcloud.sdk.exception.FcFileTransferException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class RecordFileAbility(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility
) : FcFileAbility {

    fun ensureSupport(): Completable {
        // defer runs the feature check at subscription, not when the Completable is built, so it
        // reads deviceInfo as it stands at that moment.
        return Completable.defer {
            if (isSupport()) {
                Completable.complete()
            } else {
                Completable.error(FcUnSupportFeatureException())
            }
        }
    }

    override fun isSupport(): Boolean {
        val deviceInfo = connector.featureConfig.deviceInfo
        return deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TP_FILE_PULL) && deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TP_FILE_CLIENT)
    }

    override fun isRequireWifi(): Boolean {
        // Any non-zero requireWifi value counts as true.
        return connector.featureConfig.wifiConfig.requireWifi != 0
    }

    override fun setOpusRecordBitrate(bitrate: Int): Completable {
        return ensureSupport().andThen(connector.settingsFeature.setOpusRecordBitrate(bitrate))
    }

    override fun observeFileChange(): Observable<Int> {
        // Not gated by ensureSupport; it emits the raw message type for each recording add or
        // delete event and drops all other messages.
        return connector.messageSubject
            .filter { it.type == FcMessageType.EVENT_RECORDING_FILE_DELETE || it.type == FcMessageType.EVENT_RECORDING_FILE_ADDED }
            .map {
                it.type
            }
    }

    override fun requestFilesCount(): Single<Int> {
        return ensureSupport().andThen(fileClient.getFileCount(FileType2.RECORD))
    }

    override fun requestFiles(): Single<List<FcFileInfo>> {
        return ensureSupport().andThen(fileClient.listFiles(FileType2.RECORD))
    }

    override fun pullFiles(saveDir: File?): Observable<FcFileTransferEvent> {
        // The directory is resolved and created when pullFiles is called, not at subscription; a
        // null external cache dir or a failed mkdirs yields FcFileTransferException(3) without the
        // support check.
        val dir = saveDir ?: application.externalCacheDir
        return if (dir != null && (dir.exists() || dir.mkdirs())) {
            ensureSupport().andThen(fileClient.sendFile(FileType2.RECORD, dir))
        } else {
            Observable.error(FcFileTransferException(3))
        }
    }

    override fun deleteFile(path: String): Completable {
        return ensureSupport().andThen(fileClient.deleteFile2(path, FileType2.RECORD))
    }

    override fun clearFile(): Completable {
        return ensureSupport().andThen(fileClient.clearFiles(FileType2.RECORD))
    }

    /**
     * Initialized at construction, so it is set before pullFiles can be called even though it is
     * declared last.
     */
    private val application = connector.application
}
