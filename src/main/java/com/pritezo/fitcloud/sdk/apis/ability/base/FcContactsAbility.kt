/*
 * Declares contact operations on the device: reading and writing the contact list and the
 * emergency contact, plus avatar images keyed by contact number. Avatars are sent as a file
 * transfer that reports its progress, and they can also be listed or deleted. The two max-number
 * properties give the limits for contacts and for cached avatars.
 */
package com.pritezo.fitcloud.sdk.apis.ability.base

import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency
import com.pritezo.fitcloud.sdk.v2.model.settings.FcIndexProgress
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface FcContactsAbility {

    fun requestContacts(): Single<List<FcContacts>>

    fun setContacts(contacts: List<FcContacts>?): Completable

    /**
     * @see [FcContactsEmergency]
     */
    fun requestContactsEmergency(): Single<FcContactsEmergency>

    /**
     * @see [FcContactsEmergency]
     */
    fun setContactsEmergency(emergency: FcContactsEmergency): Completable

    /**
     * 获取头像缓存列表
     */
    fun requestContactsHasImage(): Single<List<String>>

    /**
     * 最大可缓存联系人头像个数
     */
    val contactsImageMaxNumber: Int

    /**
     * 最大可设置联系人个数
     */
    val contactsMaxNumber: Int

    /**
     * 更新设置联系人的进度
     */
    fun setContactsProgress(contacts: List<FcContacts>?): Observable<FcIndexProgress>

    /**
     * 传输联系人头像
     */
    fun setContactsImage(number: String, file: File): Observable<FcDfuManager.StateProgress>

    /**
     * 删除联系人头像
     */
    fun deleteContactsImage(number: String): Completable
}
