package com.pritezo.fitcloud.sdk.apis.ability.base

import io.reactivex.rxjava3.core.Completable

/** Shows the phone's notifications and calls on the watch. */
interface FcNotificationAbility {

    /** Whether the watch shows notifications of [type] (see FcNotificationType). */
    fun isSupportNotification(type: Int): Boolean

    fun sendAppNotification(type: Int, appName: String?, title: String?, text: String?): Completable

    fun sendTelephonyNotification(type: Int, phoneNumber: String, name: String?): Completable
}
