/*
 * Reads and writes the device's common and emergency contact lists, and streams changes to both
 * together as one WKContactsAll. It also manages a contact image keyed by phone number. Each
 * compat limit defaults to 0 unless the kit overrides it.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKContactsAbility {

    interface Compat {
        val contactsCommonMaxNumber: Int get() = 0
        val contactsEmergencyMaxNumber: Int get() = 0
        val contactsImageMaxNumber: Int get() = 0
    }

    val compat: Compat

    fun requestContactsCommon(): Single<WKContactsCommon>
    fun setContactsCommon(common: WKContactsCommon): Completable
    fun requestContactsEmergency(): Single<WKContactsEmergency>
    fun setContactsEmergency(emergency: WKContactsEmergency): Completable
    fun observeContactsChange(): Observable<WKContactsAll>

    /** The device asked for help (SOS). */
    fun observeSOS(): Observable<Any>

    /** The numbers whose contacts have an image on the device. */
    fun requestContactsHasImage(): Single<List<String>>
    /**
     * Emits Int values while the image is set, rather than completing once.
     */
    fun setContactsImage(number: String, file: File): Observable<Int>
    fun deleteContactsImage(number: String): Completable
}
