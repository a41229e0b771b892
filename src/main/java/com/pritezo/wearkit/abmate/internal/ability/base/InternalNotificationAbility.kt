/*
 * Handles notification and telephony calls without contacting any device. Outgoing notifications,
 * telephony replies and config changes complete at once. Hangup and telephony config streams never
 * emit. The device notification config request and update, and the
 * isSupportDeviceNotificationConfig flag, all defer to the interface defaults. The remaining
 * compat flags report no support, so callers that check compat first can skip sending.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.model.message.WKDeviceNotificationConfig
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class InternalNotificationAbility() : WKNotificationAbility {

    override fun requestDeviceNotificationConfig(): Single<WKDeviceNotificationConfig> {
        return super.requestDeviceNotificationConfig()
    }

    override fun setDeviceNotificationConfig(
        config: WKDeviceNotificationConfig,
        fromSetting: Boolean
    ): Single<WKDeviceNotificationConfig> {
        return super.setDeviceNotificationConfig(config, fromSetting)
    }

    override fun sendAppNotification(
        packageName: String,
        title: String?,
        content: String?,
        tickerText: String?
    ): Completable {
        // Completes without using any argument, so callers see success whatever the content.
        return Completable.complete()
    }

    override fun sendTelephonyNotification(type: Int, phoneNumber: String, name: String?): Completable {
        return Completable.complete()
    }

    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return Observable.never()
    }

    override fun replayTelephonyHangup(
        endCall: WKNotificationAbility.ReplayResult,
        sendSms: WKNotificationAbility.ReplayResult
    ): Completable {
        return Completable.complete()
    }

    override fun setTelephonyConfig(isEnabled: Boolean): Completable {
        return Completable.complete()
    }

    /**
     * Never emits, even when replay is true, so a caller cannot get a current value this way and
     * must read telephonyConfig instead.
     */
    override fun observeTelephonyConfig(replay: Boolean): Observable<Boolean> {
        return Observable.never()
    }

    /**
     * Fixed at false, so it never reflects values passed to setTelephonyConfig.
     */
    override val telephonyConfig: Boolean get() {
        return false
    }

    override val compat = object : WKNotificationAbility.Compat {

        override val isSupportDeviceNotificationConfig: Boolean
            get() = super.isSupportDeviceNotificationConfig

        override val isSupport: Boolean
            get() = false

        // Returns false for any package name, including empty ones.
        override fun isSupportAppNotification(packageName: String): Boolean {
            return false
        }
    }
}
