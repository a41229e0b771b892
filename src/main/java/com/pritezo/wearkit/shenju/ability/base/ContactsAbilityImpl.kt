/*
 * Adapts contact storage on the watch SDK to the contacts ability by converting between WKContacts
 * and the SDK's WmContact. Common contacts are read and written as whole lists. The emergency set
 * is read as the first value of an SDK stream and written together with its enabled flag. Change
 * observation merges delete events and list pushes, then pairs each common list with a fresh
 * emergency read into WKContactsAll. Limits come from functionSupportState, and images and SOS are
 * not supported.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.WmContact
import com.base.sdk.entity.settings.WmEmergencyCall
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKContacts
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.io.File

class ContactsAbilityImpl(private val rawSDK: SJUniWatch) : WKContactsAbility {

    override val compat = object : WKContactsAbility.Compat {
        override val contactsCommonMaxNumber: Int get() {
            val contact = rawSDK.functionSupportState
            // A supportContactState of zero or less means contacts are unavailable, so the limit
            // is 0 instead of maxContacts.
            return if (contact.supportContactState > 0) {
                contact.maxContacts
            } else {
                0
            }
        }

        override val contactsImageMaxNumber: Int get() {
            return 0
        }

        override val contactsEmergencyMaxNumber: Int get() {
            // The limit is one emergency contact when the SDK flag is positive, and zero
            // otherwise.
            return if (rawSDK.functionSupportState.supportEmergencyContact > 0) 1 else 0
        }
    }

    /**
     * Never emits, completes or errors, so subscribers simply wait.
     */
    override fun observeSOS(): Observable<Any> {
        // unsupported
        return Observable.never()
    }

    override fun observeContactsChange(): Observable<WKContactsAll> {
        // A delete event carries no list, so it triggers a full re-read, while a list push is
        // converted directly. switchMapSingle drops an unfinished emergency read when a newer
        // common list arrives.
        return Observable.merge(
            rawSDK.wmApps.appContact.observableContactDelete.switchMapSingle {
                requestContactsCommon()
            }, rawSDK.wmApps.appContact.observableContactList.map { list ->
                WKContactsCommon(toWkContacts(list))
            }
        ).switchMapSingle { common ->
            requestContactsEmergency().map(ContactsAllCombiner(common))
        }
    }

    private class ContactsAllCombiner(private val common: WKContactsCommon) :
        Function<WKContactsEmergency, WKContactsAll> {
        override fun apply(emergency: WKContactsEmergency): WKContactsAll {
            return WKContactsAll(common, emergency)
        }
    }

    override fun requestContactsCommon(): Single<WKContactsCommon> {
        return rawSDK.wmApps.appContact.getContactList.map { list ->
            WKContactsCommon(toWkContacts(list))
        }
    }

    override fun setContactsCommon(common: WKContactsCommon): Completable {
        // Null items are sent to the SDK as an empty list, and a false reply becomes
        // WKOperationException.
        return rawSDK.wmApps.appContact.updateContactList(toWmContacts(common.items) ?: emptyList())
            .doOnSuccess(
                ContactsSuccessChecker
            )
            .ignoreElement()
    }

    override fun requestContactsEmergency(): Single<WKContactsEmergency> {
        // Only the first emitted value is used; if the stream completes without emitting,
        // firstOrError fails with NoSuchElementException.
        return rawSDK.wmApps.appContact.observableEmergencyContacts().firstOrError().map { emergency ->
            WKContactsEmergency(emergency.isEnabled, toWkContacts(emergency.emergencyContacts))
        }
    }

    override fun setContactsEmergency(emergency: WKContactsEmergency): Completable {
        return rawSDK.wmApps.appContact.updateEmergencyContact(
            WmEmergencyCall(
                emergency.isEnabled,
                toWmContacts(emergency.items)?.toMutableList() ?: mutableListOf()
            )
        ).ignoreElement()
    }

    override fun requestContactsHasImage(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    override fun setContactsImage(number: String, file: File): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteContactsImage(number: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    private fun toWmContacts(list: List<WKContacts>?): List<WmContact>? {
        // mapNotNull drops entries for which WmContact.create returns null, so the output can be
        // shorter than the input. Inside apply, name and number are the created WmContact's
        // values, and they are written back onto the source WKContacts, which changes the caller's
        // objects.
        return list?.mapNotNull {
            WmContact.create(it.name, it.number)?.apply {
                it.__setName(name)
                it.__setNumber(number)
            }
        }
    }

    private fun toWkContacts(list: List<WmContact>?): List<WKContacts>? {
        // A null list stays null rather than becoming empty.
        return list?.map {
            WKContacts(it.name, it.number)
        }
    }

    private object ContactsSuccessChecker : Consumer<Boolean> {
        override fun accept(it: Boolean) {
            if (!it) {
                throw WKOperationException()
            }
        }
    }
}
