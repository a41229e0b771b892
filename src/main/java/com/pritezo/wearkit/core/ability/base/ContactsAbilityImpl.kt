/*
 * Delegates every contacts call to the kit currently held by proxySubject, looked up through
 * current() on each call. The returned Single, Completable or Observable belongs to that kit even
 * if it is subscribed after a switch. The contacts-change and SOS streams instead switchMap over
 * proxySubject and resubscribe to each newly emitted kit.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * WKContactsAbility of the kit current at each call; the streams follow kit switches.
 */
internal class ContactsAbilityImpl(private val kitManager: ProxyWearKit) : WKContactsAbility {

    /**
     * Throws NullPointerException while proxySubject holds no kit.
     */
    private fun current(): WKContactsAbility = kitManager.proxySubject.value!!.contactsAbility

    override val compat: WKContactsAbility.Compat
        get() = current().compat

    override fun requestContactsCommon(): Single<WKContactsCommon> = current().requestContactsCommon()

    override fun setContactsCommon(common: WKContactsCommon): Completable = current().setContactsCommon(common)

    override fun requestContactsEmergency(): Single<WKContactsEmergency> = current().requestContactsEmergency()

    override fun setContactsEmergency(emergency: WKContactsEmergency): Completable = current().setContactsEmergency(emergency)

    override fun observeContactsChange(): Observable<WKContactsAll> =
        kitManager.proxySubject.switchMap { it.contactsAbility.observeContactsChange() }

    /**
     * As with the contacts stream, SOS events from the previous kit stop as soon as another kit is
     * emitted.
     */
    override fun observeSOS(): Observable<Any> =
        kitManager.proxySubject.switchMap { it.contactsAbility.observeSOS() }

    override fun requestContactsHasImage(): Single<List<String>> = current().requestContactsHasImage()

    override fun setContactsImage(number: String, file: File): Observable<Int> = current().setContactsImage(number, file)

    override fun deleteContactsImage(number: String): Completable = current().deleteContactsImage(number)
}
