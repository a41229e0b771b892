package com.pritezo.fitcloud.sdk.apis.ability.base

import com.pritezo.fitcloud.sdk.model.FcRemind
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/** The reminders of the watch: sedentary, drink water, medicine and custom ones. */
interface FcRemindAbility {

    /** How many custom reminders the watch keeps. */
    val customRemindMaxNumber: Int

    /** Whether reminders of [type] have the field [field] (see [FcRemind.Field]). */
    fun isSupportField(type: Class<out FcRemind.Type>, field: Int): Boolean

    fun isSupportType(type: Class<out FcRemind.Type>): Boolean

    fun addOrUpdateRemind(vararg reminds: FcRemind): Completable

    fun deleteRemind(vararg types: FcRemind.Type.Custom): Completable

    fun requestRemind(type: FcRemind.Type): Single<Optional<FcRemind>>

    fun requestReminds(): Single<List<FcRemind>>

    /** Makes [newReminds] the watch's reminders. */
    fun setReminds(newReminds: List<FcRemind>?): Completable
}
