package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.message.WKDeviceNotificationConfig
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKNotificationAbility {

    interface Compat {

        /**
         * Defaults to true, while `isSupportDeviceNotificationConfig` defaults to false.
         */
        val isSupport: Boolean get() = true

        val isSupportDeviceNotificationConfig: Boolean get() = false

        /**
         * Decided per package, so check each app's package name before calling
         * `sendAppNotification`.
         */
        fun isSupportAppNotification(packageName: String): Boolean
    }

    /**
     * One result is sent for ending the call and one for sending the SMS, via
     * `replayTelephonyHangup`.
     */
    enum class ReplayResult {
        SUCCESS,
        FAIL_NO_PERMISSION,
        FAIL_UNKNOWN
    }

    val compat: Compat

    /**
     * Send notification
     */
    fun sendAppNotification(packageName: String, title: String?, content: String?, tickerText: String?): Completable

    /**
     * @param type        Notification type
     * @param phoneNumber Call number
     * @param name        Caller information
     */
    fun sendTelephonyNotification(type: Int, phoneNumber: String, name: String?): Completable

    /**
     *  @param isEnabled false : off true : on
     */
    fun setTelephonyConfig(isEnabled: Boolean): Completable

    /**
     * Obtain the current communication reminder configuration
     */
    val telephonyConfig: Boolean

    /**
     * Monitor the hang-up operation on the device in real time
     */
    fun observeTelephonyHangup(): Observable<WKTelephonyHangup>

    /**
     * Reply the results of ending the call and sending the SMS
     */
    fun replayTelephonyHangup(endCall: ReplayResult, sendSms: ReplayResult): Completable

    fun observeTelephonyConfig(replay: Boolean): Observable<Boolean>


    /**
     * Null by default, which matches the unsupported default of
     * `isSupportDeviceNotificationConfig`.
     */
    val deviceNotificationConfig: WKDeviceNotificationConfig?
        get() = null

    /**
     * Fails with `UnsupportedOperationException` unless overridden. A device that turns on the
     * support flag must also override this method, the setter and the property.
     */
    fun requestDeviceNotificationConfig(): Single<WKDeviceNotificationConfig> {
        return Single.error(UnsupportedOperationException("Device notification config"))
    }

    /**
     * `updateTelephony` defaults to true. The default body fails in the same way as the request
     * method.
     */
    fun setDeviceNotificationConfig(
        config: WKDeviceNotificationConfig,
        updateTelephony: Boolean = true
    ): Single<WKDeviceNotificationConfig> {
        return Single.error(UnsupportedOperationException("Device notification config"))
    }

}
