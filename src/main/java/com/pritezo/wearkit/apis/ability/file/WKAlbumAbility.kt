/*
 * Models the device's picture album as Rx calls: Singles that read the free space and the file
 * list once, an Observable of later file changes, and an Observable of upload progress.
 */
package com.pritezo.wearkit.apis.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The pictures on the device. */
interface WKAlbumAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
        /**
         * Defaults to false, so a kit that does not override it reports no folder support.
         */
        val isSupportFolders: Boolean get() = false
    }

    fun requestDirSpace(): Single<WKDirSpace>
    fun requestFiles(): Single<List<WKFileInfo>>
    fun observeFileChange(): Observable<WKFileChange>

    /** Sends the picture at [uri]; emits the progress in percent. */
    fun addFile(uri: Uri): Observable<Int>
    fun deleteFile(path: String): Completable
}
