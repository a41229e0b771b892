package com.pritezo.wearkit.apis.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The songs on the device. */
interface WKMusicAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean get() = false
        val isSupportRequest: Boolean get() = false
        val isSupportDelete: Boolean get() = false
    }

    fun requestDirSpace(): Single<WKDirSpace>
    fun requestFiles(): Single<List<WKFileInfo>>
    fun observeFileChange(): Observable<WKFileChange>

    /** Sends the song at [uri] under [name] (the file's own name when null); emits the progress in percent. */
    fun addFile(uri: Uri, name: String?): Observable<Int>
    fun deleteFile(path: String): Completable
}
