/*
 * Declares music-file management on the device: listing names, reading directory space, adding a
 * file from a Uri with progress, and deleting by name.
 */
package com.pritezo.fitcloud.sdk.apis.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcMusicAbility {

    fun isSupport(): Boolean

    /**
     * The default Observable.never() emits nothing and never completes, so subscribers just wait
     * unless an implementation overrides it.
     */
    fun observeFileChange(): Observable<Unit> {
        return Observable.never()
    }

    fun requestFiles(): Single<List<String>>

    fun requestDirSpace(): Single<FcDirSpace>

    /**
     * add music file.
     * Returns Observable<Int> to indicate progress.
     */
    fun addFile(uri: Uri): Observable<Int>

    fun deleteFile(name: String): Completable
}
