/*
 * Implements WKGameUIAbility with every operation failing. The four request methods return Singles
 * and install returns an Observable, and each of them errors with WKUnsupportedException when
 * subscribed. install ignores the file and spaceIndex it is given. compat.isSupport is false, so
 * callers can check it before calling.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class DefaultGameUIAbility : WKGameUIAbility {
    override val compat: WKGameUIAbility.Compat = object : WKGameUIAbility.Compat {
        override val isSupport: Boolean = false

    }

    override fun requestSpaces(): Single<List<WKGameUISpace>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestGames(): Single<List<WKGameUIInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestSupportGames(): Single<Set<Int>> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestCloudGameUIResources(): Single<List<WKGameUIResources>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * A null spaceIndex fails in the same way as any given index.
     */
    override fun install(file: File, spaceIndex: Int?): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }
}
