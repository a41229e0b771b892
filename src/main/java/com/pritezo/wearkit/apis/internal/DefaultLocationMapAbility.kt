/*
 * Implements WKLocationMapAbility with no offline-map support. Listing, deleting, downloading,
 * pushing and setting maps all return Rx sources that error with WKUnsupportedException when
 * subscribed. The coordinate, radius, file and name arguments are never read.
 * compat.isSupportOfflineMap is false, so callers can check it instead of handling the error.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class DefaultLocationMapAbility : WKLocationMapAbility {
    /**
     * No offline map; every other Compat member keeps its interface default.
     */
    override val compat: WKLocationMapAbility.Compat = object : WKLocationMapAbility.Compat {
        override val isSupportOfflineMap: Boolean = false
    }

    override fun deleteOfflineMap(name: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * The ProgressResult stream emits no progress value before the error, even when file is null.
     */
    override fun downloadOfflineMap(
        lat: Double,
        lng: Double,
        radius: Int,
        file: File?,
    ): Observable<ProgressResult<File>> {
        return Observable.error(WKUnsupportedException())
    }

    override fun listOfflineMap(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    override fun pushOfflineMap(file: File, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun setOfflineMap(lat: Double, lng: Double, radius: Int, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }
}
