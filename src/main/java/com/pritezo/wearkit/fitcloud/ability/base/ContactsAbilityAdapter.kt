/*
 * Adapts the SDK contacts ability to the WK contacts interface. Reads convert SDK contact lists to
 * WK contacts, and writes convert the other way through toFcContacts. Image uploads report only
 * their progress numbers, and SOS events are taken from the connector's message stream. The
 * capacity limits in compat depend on device features reported by the connector's config.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.model.WKContacts
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

import java.io.File

/**
 * 通讯录管理
 */
class ContactsAbilityAdapter(sdk: FcSDK) : WKContactsAbility {

    /**
     * 获取设备的特性
     */
    override val compat: WKContactsAbility.Compat = object : WKContactsAbility.Compat {
        // Recomputed on each read: the SDK maximum when the device reports the contacts feature,
        // otherwise 0, so callers see no common contact slots.
        override val contactsCommonMaxNumber: Int
            get() = if (sdk.connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.CONTACTS)) {
                sdk.contactsAbility.contactsMaxNumber
            } else {
                0
            }
        override val contactsEmergencyMaxNumber: Int
            get() = if (sdk.connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.CONTACTS_EMERGENCY)) {
                1
            } else {
                0
            }
        // Unlike the other two limits, this one is not gated by a device feature check.
        override val contactsImageMaxNumber: Int
            get() = sdk.contactsAbility.contactsImageMaxNumber
    }

    /**
     * 获取通讯录
     */
    override fun requestContactsCommon(): Single<WKContactsCommon> {
        return sdk.contactsAbility.requestContacts().map { WKContactsCommon(toWKContacts(it)) }
    }

    /**
     * 设置通讯录
     */
    override fun setContactsCommon(contacts: WKContactsCommon): Completable {
        return sdk.contactsAbility.setContacts(toFcContacts(contacts.items))
    }

    /**
     * 获取紧急通讯录
     */
    override fun requestContactsEmergency(): Single<WKContactsEmergency> {
        return sdk.contactsAbility.requestContactsEmergency()
            .map { WKContactsEmergency(it.isEnabled, toWKContacts(it.list)) }
    }

    /**
     * 设置紧急通讯录
     */
    override fun setContactsEmergency(contacts: WKContactsEmergency): Completable {
        return sdk.contactsAbility
            .setContactsEmergency(
                FcContactsEmergency(
                    contacts.isEnabled,
                    toFcContacts(contacts.items)
                )
            )
    }

    override fun requestContactsHasImage(): Single<List<String>> {
        return sdk.contactsAbility.requestContactsHasImage()
    }

    /**
     * 设置联系人的头像
     */
    override fun setContactsImage(number: String, imageFile: File): Observable<Int> {
        // Each progress state from the upload is reduced to its progress value; other state
        // details are dropped.
        return sdk.contactsAbility.setContactsImage(number, imageFile).map(DfuProgressMapper)
    }

    /**
     * 删除联系人的头像
     */
    override fun deleteContactsImage(number: String): Completable {
        return sdk.contactsAbility.deleteContactsImage(number)
    }

    /**
     * 通讯录更新
     */
    override fun observeContactsChange(): Observable<WKContactsAll> {
        // Never emits, completes or errors, so subscribers wait without ever receiving contacts
        // updates.
        return Observable.never()
    }

    /**
     * 手表pop调起sos
     */
    override fun observeSOS(): Observable<Any> {
        // Only messages of SOS type pass, and the message object itself is emitted, typed as Any.
        return sdk.connector.messageFeature().observerMessage()
            .filter(SosMessagePredicate).map(MessageIdentityFunction)
    }

    private val sdk = sdk

    private fun toFcContacts(list: List<WKContacts>?): List<FcContacts>? {
        // A null list gives null. Entries for which FcContacts.create returns null are left out,
        // so the list sent can be shorter than the input.
        return list?.mapNotNull {
            FcContacts.create(it.name, it.number)?.apply {
                // Writes the created contact's name and number back into the caller's WKContacts
                // item, so the input objects end up holding the values that were built for the
                // watch.
                it.__setName(name)
                it.__setNumber(number)
            }
        }
    }

    private fun toWKContacts(list: List<FcContacts>?): List<WKContacts>? {
        // A null list gives null; otherwise every entry is kept, in order.
        return list?.map {
            WKContacts(it.name, it.number)
        }
    }

    private object SosMessagePredicate : Predicate<FcMessageInfo> {
        override fun test(it: FcMessageInfo): Boolean {
            return it.type == FcMessageType.SOS
        }
    }

    private object MessageIdentityFunction : Function<FcMessageInfo, Any> {
        override fun apply(it: FcMessageInfo): Any {
            return it
        }
    }

    private object DfuProgressMapper : Function<FcDfuManager.StateProgress, Int> {
        override fun apply(it: FcDfuManager.StateProgress): Int {
            return it.progress
        }
    }
}
