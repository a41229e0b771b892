/*
 * Declares the music-file ability unsupported. Directory space, listing, adding and deleting all
 * return sources that error with WKUnsupportedException when subscribed, while the change stream
 * never signals at all. No state is kept between calls.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.net.Uri

import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Music files are not supported: every request fails with [WKUnsupportedException].
 */
class InternalMusicAbility : WKMusicAbility {

    /**
     * The empty object leaves every compat member at the interface's own default.
     */
    override val compat: WKMusicAbility.Compat = object : WKMusicAbility.Compat {}

    override fun requestDirSpace(): Single<WKDirSpace> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * The Uri and artist are ignored, and no progress value precedes the error.
     */
    override fun addFile(uri: Uri, artist: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * It never emits, errors or completes, so observers simply wait until they dispose.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }
}
