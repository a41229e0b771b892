/*
 * Fallback album ability for devices without album support: compat reports both the album and its
 * folders as unsupported, the change feed completes at once without items, and each request,
 * upload or delete fails immediately with WKUnsupportedException instead of throwing when called.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri

import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class UnsupportedAlbumAbility : WKAlbumAbility {

    override val compat: WKAlbumAbility.Compat = object : WKAlbumAbility.Compat {
        override val isSupport: Boolean = false

        override val isSupportFolders: Boolean = false
    }

    /**
     * Empty rather than an error, so subscribing to changes does not fail and simply completes.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.empty()
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun addFile(uri: Uri): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }
}
