/*
 * Answers every contacts request, update and image call with an immediate WKUnsupportedException
 * error. The change and SOS streams stay silent instead of failing. Compat keeps all of the
 * interface's defaults, and nothing here holds state or touches a device.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class InternalContactsAbility() : WKContactsAbility {

    override fun requestContactsCommon(): Single<WKContactsCommon> {
        return Single.error(WKUnsupportedException())
    }

    override fun setContactsCommon(common: WKContactsCommon): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestContactsEmergency(): Single<WKContactsEmergency> {
        return Single.error(WKUnsupportedException())
    }

    override fun setContactsEmergency(emergency: WKContactsEmergency): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Never emits or terminates, unlike the request methods, so subscribers just stay idle rather
     * than receiving an error.
     */
    override fun observeContactsChange(): Observable<WKContactsAll> {
        return Observable.never()
    }

    override fun observeSOS(): Observable<Any> {
        return Observable.never()
    }

    /**
     * The error arrives as the Observable's first signal, so a subscriber tracking progress sees
     * onError before any Int value.
     */
    override fun setContactsImage(number: String, file: File): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteContactsImage(number: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestContactsHasImage(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * Empty object, so every compat flag comes from the interface defaults.
     */
    override val compat: WKContactsAbility.Compat = object : WKContactsAbility.Compat {}
}
