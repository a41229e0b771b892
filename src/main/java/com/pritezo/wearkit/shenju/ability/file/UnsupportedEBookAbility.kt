/*
 * Reports e-book transfer as unavailable: compat's isSupport is false, and adding, deleting,
 * listing and space queries fail with WKUnsupportedException. File changes come as a stream that
 * never ends and never emits.
 */
package com.pritezo.wearkit.shenju.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.nio.charset.Charset

class UnsupportedEBookAbility : WKEBookAbility {

    override val compat: WKEBookAbility.Compat = UnsupportedEBookCompat()

    class UnsupportedEBookCompat : WKEBookAbility.Compat {
        override val isSupport: Boolean get() {
            return false
        }
    }

    /**
     * The Uri and charset are ignored, and nothing is read before the error is returned.
     */
    override fun addFile(uri: Uri, charset: Charset): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * Unlike the other methods this does not fail, so subscribers must dispose it themselves.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return Single.error(WKUnsupportedException())
    }
}
