/*
 * Declares offline maps unsupported on this watch: isSupportOfflineMap is false, and each listing,
 * deletion, placement, push or download call returns a stream that fails with
 * WKUnsupportedException.
 */
package com.pritezo.wearkit.shenju.ability.file

import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class UnsupportedLocationMapAbility : WKLocationMapAbility {
    override val compat: WKLocationMapAbility.Compat = UnsupportedLocationMapCompat()

    class UnsupportedLocationMapCompat : WKLocationMapAbility.Compat {
        override val isSupportOfflineMap: Boolean get() {
            return false
        }
    }

    override fun listOfflineMap(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    override fun deleteOfflineMap(name: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Coordinates, level and name are neither checked nor used, so the error is the same for any
     * input, including a null name.
     */
    override fun setOfflineMap(latitude: Double, longitude: Double, level: Int, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun pushOfflineMap(file: File, name: String?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * No network or file activity happens and saveDirectory is never touched, even when null; no
     * ProgressResult is emitted before the error.
     */
    override fun downloadOfflineMap(
        mapVersion: Double,
        mapSn: Double,
        level: Int,
        saveDirectory: File?
    ): Observable<ProgressResult<File>> {
        return Observable.error(WKUnsupportedException())
    }
}
