/*
 * Implements the dial ability by refusing every operation. Each request method returns an Rx
 * source that fails with WKUnsupportedException only when it is subscribed; the method call itself
 * never throws. The change stream, unlike the others, stays silent. No state is kept, so calls may
 * come in any order.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import java.io.File

/**
 * Dials are not supported here: every request fails with [WKUnsupportedException]
 * and dial changes are never emitted.
 */
class InternalDialAbility : WKDialAbility {

    /**
     * The compat object overrides nothing, so every capability takes the defaults that
     * WKDialAbility.Compat itself declares.
     */
    override val compat: WKDialAbility.Compat = object : WKDialAbility.Compat {}

    override fun requestDials(): Single<List<WKDialInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestSpaces(): Single<List<WKDialSpace>> {
        return Single.error(WKUnsupportedException())
    }

    override fun select(dialId: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * The file and space index are not read, and no progress Int is emitted before the error.
     */
    override fun install(dialId: String, file: File, spaceIndex: Int?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun uninstall(dialId: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun uninstall(dialId: String, spaceIndex: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Observable.never() neither emits, errors nor completes. A subscriber waiting for dial
     * changes therefore stays subscribed until it disposes, and it never receives the unsupported
     * error that the other methods give.
     */
    override fun observeDialsChange(): Observable<List<WKDialInfo>> {
        return Observable.never()
    }
}
