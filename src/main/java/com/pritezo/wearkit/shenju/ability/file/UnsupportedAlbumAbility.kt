/*
 * Stands in for album support on this watch: compat reports no support for albums or folders,
 * every request fails with WKUnsupportedException, and file-change observation stays silent.
 */
package com.pritezo.wearkit.shenju.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class UnsupportedAlbumAbility : WKAlbumAbility {

    override val compat: WKAlbumAbility.Compat = UnsupportedAlbumCompat()

    class UnsupportedAlbumCompat : WKAlbumAbility.Compat {
        override val isSupport: Boolean get() {
            return false
        }

        override val isSupportFolders: Boolean get() {
            return false
        }
    }

    /**
     * Observable.error signals the failure only when subscribed, so callers see it through their
     * error handler rather than as a thrown exception.
     */
    override fun addFile(uri: Uri): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * This stream never emits, errors or completes, so a subscriber waits with no events instead
     * of receiving an unsupported error.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return Single.error(WKUnsupportedException())
    }
}
