package com.pritezo.fitcloud.sdk.apis.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The album of the watch: pictures sent from the phone. */
interface FcAlbumAbility {

    fun isSupport(): Boolean

    /** Adds the picture at [uri]; emits the progress in percent. */
    fun addFile(uri: Uri): Observable<Int>

    fun deleteFile(name: String): Completable

    fun requestDirSpace(): Single<FcDirSpace>

    fun requestFiles(): Single<List<String>>
}
