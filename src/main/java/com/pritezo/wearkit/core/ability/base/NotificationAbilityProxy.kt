/*
 * Passes notification and telephony calls through to the notification ability of the delegate in
 * ProxyWearKit's proxySubject. Both Observable methods use switchMap, so they re-subscribe to each
 * newly emitted delegate. Properties, Completables and Singles come from the subject's current
 * value at the moment they are read or called.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.model.message.WKDeviceNotificationConfig
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class NotificationAbilityProxy(private val kitManager: ProxyWearKit) :
    WKNotificationAbility {

    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return kitManager.proxySubject.switchMap { it.notificationAbility.observeTelephonyHangup() }
    }

    override fun replayTelephonyHangup(endCall: WKNotificationAbility.ReplayResult, sendSms: WKNotificationAbility.ReplayResult): Completable {
        return kitManager.proxySubject.value!!.notificationAbility.replayTelephonyHangup(endCall, sendSms)
    }

    override val compat: WKNotificationAbility.Compat
        get() = kitManager.proxySubject.value!!.notificationAbility.compat

    /**
     * The replay flag is passed unchanged to each delegate's observeTelephonyConfig as switchMap
     * moves from one delegate to the next.
     */
    override fun observeTelephonyConfig(replay: Boolean): Observable<Boolean> {
        return kitManager.proxySubject.switchMap {
            it.notificationAbility.observeTelephonyConfig(replay)
        }
    }

    /**
     * Read anew on every access, so the value comes from whichever delegate is current then; the
     * getter throws if proxySubject holds no value.
     */
    override val telephonyConfig: Boolean
        get() = kitManager.proxySubject.value!!.notificationAbility.telephonyConfig

    override fun setTelephonyConfig(enabled: Boolean): Completable {
        return kitManager.proxySubject.value!!.notificationAbility.setTelephonyConfig(enabled)
    }

    override fun requestDeviceNotificationConfig(): Single<WKDeviceNotificationConfig> {
        return kitManager.proxySubject.value!!.notificationAbility.requestDeviceNotificationConfig()
    }

    override fun setDeviceNotificationConfig(config: WKDeviceNotificationConfig,isFromDeviceConfig :Boolean): Single<WKDeviceNotificationConfig> {
        return kitManager.proxySubject.value!!.notificationAbility.setDeviceNotificationConfig(config,isFromDeviceConfig)
    }

    /**
     * A null here comes from the delegate itself, whereas an empty proxySubject makes the getter
     * throw instead.
     */
    override val deviceNotificationConfig: WKDeviceNotificationConfig?
        get() = kitManager.proxySubject.value!!.notificationAbility.deviceNotificationConfig

    override fun sendTelephonyNotification(type: Int, phoneNumber: String, contact: String?): Completable {
        return kitManager.proxySubject.value!!.notificationAbility.sendTelephonyNotification(type, phoneNumber, contact)
    }

    override fun sendAppNotification(packageName: String, title: String?, content: String?, categoryString: String?): Completable {
        return kitManager.proxySubject.value!!.notificationAbility.sendAppNotification(packageName, title, content,categoryString)
    }

}
