/*
 * Reports sport UI management as unsupported on this watch: compat's isSupport is false. Each
 * query for sports, spaces, supported sport ids or cloud resources, and install as well, returns a
 * stream that fails with WKUnsupportedException.
 */
package com.pritezo.wearkit.shenju.ability.file

import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKSportUIInfo
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.model.file.WKSportUISpace
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class UnsupportedSportUiAbility : WKSportUIAbility {

    override val compat: WKSportUIAbility.Compat = UnsupportedSportUiCompat()

    class UnsupportedSportUiCompat : WKSportUIAbility.Compat {
        override val isSupport: Boolean get() {
            return false
        }
    }

    override fun requestSports(): Single<List<WKSportUIInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestSpaces(): Single<List<WKSportUISpace>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestSupportSports(): Single<Set<Int>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestCloudSportUIResources(): Single<List<WKSportUIResources>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * Neither the file nor sportUIVersion is examined, so a null version and a missing file give
     * the same error.
     */
    override fun install(file: File, sportUIVersion: Int?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }
}
