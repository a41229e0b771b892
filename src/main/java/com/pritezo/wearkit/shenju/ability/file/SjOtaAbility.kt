/*
 * Sends a firmware update file to the watch, choosing the SDK file type from the file's extension.
 * Any extension other than the two accepted ones fails with error code 4 before any transfer
 * starts.
 */
package com.pritezo.wearkit.shenju.ability.file

import com.base.sdk.port.FileType
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.utils.FileUtils
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.shenju.util.sendFile
import io.reactivex.rxjava3.core.Observable
import java.io.File

class SjOtaAbility(rawSDK: SJUniWatch) : WKOtaAbility {

    private val sdk = rawSDK

    override fun ota(file: File): Observable<Int> {
        val ext = FileUtils.getFileExtension(file)
        if (ext != UP_EXTENSION && ext != UPEX_EXTENSION) {
            return Observable.error(WKFileTransferException(4))
        }
        // The comparisons here are exact string matches against the constants, with no case
        // folding in this method.
        val type = if (ext == UP_EXTENSION) {
            FileType.OTA
        } else {
            //"upex"
            FileType.OTA_UPEX
        }
        return sdk.sendFile(type, file)
    }

    companion object {
        internal const val UP_EXTENSION = "up"
        internal const val UPEX_EXTENSION = "upex"
    }
}
