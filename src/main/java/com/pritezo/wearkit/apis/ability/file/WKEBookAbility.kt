package com.pritezo.wearkit.apis.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.nio.charset.Charset

/** The books (text files) on the device. */
interface WKEBookAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
    }

    fun requestDirSpace(): Single<WKDirSpace>
    fun requestFiles(): Single<List<WKFileInfo>>
    fun observeFileChange(): Observable<WKFileChange>

    /** Sends the text at [uri], read in [charset]; emits the progress in percent. */
    fun addFile(uri: Uri, charset: Charset): Observable<Int>
    fun deleteFile(path: String): Completable
}
