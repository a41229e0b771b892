/*
 * Declares file operations on the device. Files can be listed and counted, pulled into a local
 * directory as a stream of transfer events, deleted one by path or all together, and watched for
 * changes.
 */
package com.pritezo.fitcloud.sdk.apis.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface FcFileAbility {

    fun isSupport(): Boolean

    /**
     * This returns false unless an implementation overrides it.
     */
    fun isRequireWifi(): Boolean = false

    fun requestFiles(): Single<List<FcFileInfo>>

    fun requestFilesCount(): Single<Int>

    fun pullFiles(saveDir: File?): Observable<FcFileTransferEvent>

    fun deleteFile(path: String): Completable

    fun clearFile(): Completable

    fun observeFileChange(): Observable<Int>

    @Deprecated(
        message = "Use connector.settingsFeature().setOpusRecordBitrate instead"
    )
    fun setOpusRecordBitrate(bitrate: Int): Completable

}
