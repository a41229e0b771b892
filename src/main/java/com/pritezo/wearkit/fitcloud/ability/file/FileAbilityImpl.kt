/*
 * Adapts an FcFileAbility to the WKFileAbility interface. Each call is forwarded to the wrapped
 * ability. Its results are converted by this package's mapper objects, and its errors are handed
 * to the matching error mapper through mapError. The compat flags for support and Wi-Fi are read
 * from the wrapped ability on every access, while RTSP is fixed as unsupported.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.apis.ability.file.FcFileAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.base.mapError
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class FileAbilityImpl(private val ability: FcFileAbility) :
    WKFileAbility {

    override val compat: WKFileAbility.Compat = object : WKFileAbility.Compat {
        override val isSupport: Boolean
            get() = ability.isSupport()
        // Kept false to match rtsp, which always fails with WKUnsupportedException.
        override val isSupportRtsp: Boolean = false
        override val isRequireWifi: Boolean
            get() = ability.isRequireWifi()
    }

    override fun clearFile(): Completable {
        return ability.clearFile().mapError(ClearFileErrorMapper)
    }

    override fun deleteFile(path: String): Completable {
        return ability.deleteFile(path).mapError(DeleteFileErrorMapper)
    }

    override fun observeFileChange(): Observable<WKFileChange> {
        // Raw numeric change codes become WKFileChange values. No error mapper is applied on this
        // stream.
        return ability.observeFileChange().map(FileChangeMapper)
    }

    override fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent> {
        // Events are converted one by one by FileTransferEventMapper, and failures go through
        // TransferErrorMapper.
        return ability.pullFiles(saveDir).map(FileTransferEventMapper).mapError(TransferErrorMapper)
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return ability.requestFiles().map(FileInfoListMapper).mapError(RequestFilesErrorMapper)
    }

    override fun requestFilesCount(): Single<Int> {
        // The count is passed on unchanged, and only errors are mapped.
        return ability.requestFilesCount().mapError(RequestFilesCountErrorMapper)
    }

    /**
     * Emits no items. Subscribers get WKUnsupportedException at once, and fpsLimit is ignored.
     */
    override fun rtsp(fpsLimit: Int): Observable<String> {
        return Observable.error(WKUnsupportedException())
    }

    override fun setOpusRecordBitrate(bps: Int): Completable {
        return ability.setOpusRecordBitrate(bps).mapError(OpusBitrateErrorMapper)
    }

}
