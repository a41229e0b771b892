package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * File ability
 */
interface WKFileAbility {
    val compat: Compat

    interface Compat {

        val isSupport: Boolean

        /**
         * Defaults to false, so RTSP is reported unsupported unless an implementation overrides
         * this.
         */
        val isSupportRtsp: Boolean
            get() = false

        /**
         * Defaults to false; only implementations that override it report that Wi-Fi is required.
         */
        val isRequireWifi: Boolean
            get() = false
    }

    fun observeFileChange(): Observable<WKFileChange>

    fun deleteFile(path: String): Completable

    fun clearFile(): Completable

    fun requestFilesCount(): Single<Int>

    fun requestFiles(): Single<List<WKFileInfo>>

    fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent>

    /**
     * Get the rtsp connection URL address instead of downloading recording files from the device
     *
     * @param quality Video quality, -1 for the default
     */
    fun rtsp(quality: Int = -1): Observable<String>

    /**
     * set opus recording bitrate
     */
    fun setOpusRecordBitrate(bitrate: Int): Completable {
        // The default fails with WKUnsupportedException instead of completing, so callers see
        // unsupported unless this is overridden.
        return Completable.error(WKUnsupportedException())
    }
}
