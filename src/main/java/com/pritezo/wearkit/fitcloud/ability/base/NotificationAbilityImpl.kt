/*
 * Bridges the wearable notification API onto the FitCloud SDK: phone app package names are
 * translated into device notification ids through a fixed table, and app, call and
 * telephony-switch notifications are forwarded to the SDK. The deviceConfigEnabled flag picks one
 * of two modes. When it is set, per-app config is read and written through deviceConfigState and
 * fetched again on each connect and on config-changed messages. When it is unset, only telephony
 * flag 0 is managed, and it is re-sent on every connector state change. A phone state listener
 * records the ringing number so that hang-up-with-SMS events can report it. Subscriptions are
 * opened in init and are closed only by dispose.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.message.FcSendSms
import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.model.message.WKDeviceNotificationConfig
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.telephony.TelephonyStateHelper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * deviceConfigEnabled fixes the mode for the whole object; it is read on every state change,
 * message and config call, and it cannot change after construction.
 */
internal class NotificationAbilityImpl(
    private val rawSDK: FcSDK,
    private val deviceConfigEnabled: Boolean = false,
) : WKNotificationAbility {

    companion object {
        private const val TAG = "Fc#NotificationAbility"
    }

    private val connector = rawSDK.connector

    /**
     * notificationId is what support checks and config conversion use; fallbackId is what
     * getNotificationId sends when notificationId is supported. Packages that share one instance,
     * such as the SMS apps, resolve to the same pair.
     */
    private class PackageNotificationType(val notificationId: Int, val fallbackId: Int)

    /**
     * The table is filled completely in init before either subscription starts, so early emissions
     * from startWithItem already see every mapping used by convertConfig and getNotificationId.
     */
    private val packageNotificationTypes = HashMap<String, PackageNotificationType>()
    /**
     * Written from the telephony callback and read from the hang-up stream, so it holds the number
     * of the last ringing call. Going off hook clears it, but idle does not, so after an
     * unanswered call the old number stays until the next ring.
     */
    private var currentPhoneNumber: String? = null
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            Timber.tag(TAG).i("state = $state incoming phone number = $phoneNumber")
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> currentPhoneNumber = phoneNumber
                TelephonyManager.CALL_STATE_OFFHOOK -> currentPhoneNumber = null
                else -> {}
            }
        }
    }
    /**
     * Built after phoneStateListener because property initializers run in declaration order;
     * release() in dispose is the only teardown of this helper.
     */
    private val telephonyStateHelper = TelephonyStateHelper(rawSDK.application, phoneStateListener)
    private val connectorStateSubscription: Disposable
    private val messageSubscription: Disposable
    /**
     * Holds only the config request started by the latest CONNECTED state; it is disposed before
     * each new request so that at most one is outstanding.
     */
    private var configSubscription: Disposable? = null
    /**
     * Every device config read and write goes through enqueue, and its cachedValue backs
     * deviceNotificationConfig; it is also told about connection and config-change events.
     */
    private val deviceConfigState = SerialRequestQueue<WKDeviceNotificationConfig>()

    init {
        // Package name -> (notification id, extended notification id)
        val sms = PackageNotificationType(1, 4)
        // Several messaging apps reuse the same sms instance, so they all report and send the same
        // ids, (1, 4).
        packageNotificationTypes["com.android.mms"] = sms
        packageNotificationTypes["com.samsung.android.messaging"] = sms
        packageNotificationTypes["com.google.android.apps.messaging"] = sms
        packageNotificationTypes["com.oneplus.mms"] = sms
        packageNotificationTypes["com.android.messaging"] = sms
        packageNotificationTypes["com.android.mms.service"] = sms
        packageNotificationTypes["com.hihonor.mms"] = sms
        packageNotificationTypes["com.tencent.mobileqq"] = PackageNotificationType(
            2,
            5
        )
        packageNotificationTypes["com.tencent.mm"] = PackageNotificationType(
            3,
            6
        )
        packageNotificationTypes["com.facebook.katana"] = PackageNotificationType(
            4,
            7
        )
        packageNotificationTypes["com.twitter.android"] = PackageNotificationType(
            5,
            8
        )
        packageNotificationTypes["com.linkedin.android"] = PackageNotificationType(
            6,
            9
        )
        packageNotificationTypes["com.instagram.android"] = PackageNotificationType(
            7,
            10
        )
        packageNotificationTypes["com.pinterest"] = PackageNotificationType(
            8,
            11
        )
        packageNotificationTypes["com.whatsapp"] = PackageNotificationType(
            9,
            12
        )
        packageNotificationTypes["jp.naver.line.android"] = PackageNotificationType(
            10,
            13
        )
        packageNotificationTypes["com.facebook.orca"] = PackageNotificationType(
            11,
            14
        )
        packageNotificationTypes["com.kakao.talk"] = PackageNotificationType(
            12,
            15
        )
        val skype = PackageNotificationType(13, 16)
        packageNotificationTypes["com.skype.raider"] = skype
        packageNotificationTypes["com.skype.rover"] = skype
        packageNotificationTypes["com.skype.insiders"] = skype
        packageNotificationTypes["org.telegram.messenger"] = PackageNotificationType(
            15,
            18
        )
        packageNotificationTypes["com.viber.voip"] = PackageNotificationType(
            16,
            19
        )
        packageNotificationTypes["com.snapchat.android"] = PackageNotificationType(
            18,
            21
        )
        packageNotificationTypes["com.bsb.hike"] = PackageNotificationType(
            19,
            33
        )
        packageNotificationTypes["com.google.android.youtube"] = PackageNotificationType(
            20,
            34
        )
        packageNotificationTypes["com.apple.android.music"] = PackageNotificationType(
            21,
            35
        )
        packageNotificationTypes["us.zoom.videomeetings"] = PackageNotificationType(
            22,
            36
        )
        packageNotificationTypes["com.microsoft.teams"] = PackageNotificationType(
            52,
            65
        )
        packageNotificationTypes["com.google.android.apps.nbu.paisa.user"] = PackageNotificationType(
            53,
            66
        )
        packageNotificationTypes["com.google.android.apps.docs"] = PackageNotificationType(
            54,
            67
        )
        packageNotificationTypes["in.startv.hotstar"] = PackageNotificationType(
            55,
            68
        )
        packageNotificationTypes["net.one97.paytm"] = PackageNotificationType(
            56,
            69
        )
        val tiktok = PackageNotificationType(23, 37)
        packageNotificationTypes["com.ss.android.ugc.trill"] = tiktok
        packageNotificationTypes["com.zhiliaoapp.musically"] = tiktok
        packageNotificationTypes["com.whatsapp.w4b"] = PackageNotificationType(
            26,
            40
        )
        packageNotificationTypes["com.cc.grameenphone"] = PackageNotificationType(
            29,
            43
        )
        packageNotificationTypes["com.amazon.mShop.android.shopping"] = PackageNotificationType(
            30,
            44
        )
        packageNotificationTypes["com.zing.zalo"] = PackageNotificationType(
            49,
            62
        )
        packageNotificationTypes["com.clearland.kismetos"] = PackageNotificationType(
            57,
            72
        )
        packageNotificationTypes["com.alibaba.android.rimet"] = PackageNotificationType(
            50,
            63
        )
        val lark = PackageNotificationType(51, 64)
        packageNotificationTypes["com.ss.android.lark"] = lark
        packageNotificationTypes["com.larksuite.suite"] = lark

        //Other email
        val otherEmail = PackageNotificationType(
            14,
            17
        )
        //Gmail
        val gmail =
            PackageNotificationType(24, 38)
        packageNotificationTypes["com.google.android.gm"] = gmail
        packageNotificationTypes["com.tencent.androidqqmail"] = otherEmail
        packageNotificationTypes["com.netease.mail"] = otherEmail
        packageNotificationTypes["com.netease.mobimail"] = otherEmail
        packageNotificationTypes["com.yahoo.mobile.client.android.mail"] = otherEmail
        packageNotificationTypes["com.microsoft.office.outlook"] =
            PackageNotificationType(25, 39)
        packageNotificationTypes["com.my.mail"] = otherEmail
        packageNotificationTypes["com.mailbox.email"] = otherEmail
        packageNotificationTypes["com.appple.app.email"] = otherEmail
        packageNotificationTypes["com.tohsoft.mail.email.emailclient"] = otherEmail
        packageNotificationTypes["ru.mail.mailapp"] = otherEmail
        packageNotificationTypes["me.bluemail.mail"] = otherEmail
        packageNotificationTypes["net.daum.android.solmail"] = otherEmail
        packageNotificationTypes["ch.protonmail.android"] = otherEmail
        packageNotificationTypes["park.outlook.sign.in.clint"] = otherEmail
        packageNotificationTypes["park.yahoo.sign.in.app"] = otherEmail
        packageNotificationTypes["com.google.android.apps.inbox"] = otherEmail
        packageNotificationTypes["com.android.email"] = otherEmail
        //gmail lite
        packageNotificationTypes["com.google.android.gm.lite"] = gmail
        //Huawei Default Email
        packageNotificationTypes["com.huawei.email"] = otherEmail

        // startWithItem replays the current state at once and distinctUntilChanged drops repeats,
        // so the branch below runs once at construction and then once per real state change.
        connectorStateSubscription = connector.observerConnectorState()
            .startWithItem(connector.connectorState)
            .distinctUntilChanged()
            .subscribe({ connectorState ->
                if (deviceConfigEnabled) {
                    // The queue learns about the connection state before the old request is
                    // cancelled and the new one is started.
                    deviceConfigState.onConnectionChanged(connectorState == ConnectorState.CONNECTED)
                    configSubscription?.dispose()
                    if (connectorState == ConnectorState.CONNECTED) {
                        configSubscription = requestDeviceNotificationConfig()
                            .subscribe(ConfigConsumer::consume, ConfigErrorLogger::logError)
                    }
                } else {
                    // In the telephony-only mode the current flag is read and written back on
                    // every state change, including disconnects; onErrorComplete means a failed
                    // write is dropped silently rather than ending this subscription.
                    setTelephonyConfig(telephonyConfig)
                        .onErrorComplete()
                        .subscribe()
                }
            }, ConnectorErrorLogger::logError)
        // Message type 41 makes the device notification config be requested again
        messageSubscription = connector.messageFeature().observerMessage()
            .filter { message -> deviceConfigEnabled && message.type == FcMessageType.CONFIG_CHANGED }
            .flatMapCompletable {
                // The queue is told about the change before the fresh request is queued. The inner
                // errors are logged and then completed, so one failed refresh does not end the
                // message stream.
                deviceConfigState.onConfigChanged()
                requestDeviceNotificationConfig()
                    .doOnError(MessageErrorLogger::logError)
                    .ignoreElement()
                    .onErrorComplete()
            }
            .subscribe(::noOp, MessageErrorLogger::logError)
    }

    override val deviceNotificationConfig: WKDeviceNotificationConfig?
        get() {
            // Locks on the queue object itself, so this read is exclusive with any code inside
            // SerialRequestQueue that synchronizes on the same instance.
            synchronized(deviceConfigState) {
                return deviceConfigState.cachedValue
            }
        }

    override val compat: WKNotificationAbility.Compat = object : WKNotificationAbility.Compat {
        override fun isSupportAppNotification(packageName: String): Boolean {
            // Packages not in the table are reported unsupported without asking the SDK; for known
            // ones only the primary notificationId is checked, never fallbackId.
            val notificationType = packageNotificationTypes[packageName]
                ?: return false
            return rawSDK.notificationAbility.isSupportNotification(notificationType.notificationId)
        }

        override val isSupport: Boolean get() {
            return connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NOTIFICATION)
        }

        // Requires both the mode flag and the device's NOTIFICATION feature, so a device lacking
        // the feature reports false even in config mode.
        override val isSupportDeviceNotificationConfig: Boolean get() {
            return deviceConfigEnabled && isSupport
        }
    }

    override val telephonyConfig: Boolean
        get() = connector.configFeature().notificationConfig.isFlagEnabled(0)

    /**
     * With withCurrent false, nothing is emitted until the SDK publishes a config change.
     * distinctUntilChanged then suppresses configs whose flag 0 did not change, for example two
     * updates that both leave it on.
     */
    override fun observeTelephonyConfig(withCurrent: Boolean): Observable<Boolean> {
        var o = connector.configFeature().observerNotificationConfig()
        if (withCurrent) {
            o = o.startWithItem(connector.configFeature().notificationConfig)
        }
        return o.map(TelephonyFlagMapper::isTelephonyFlagEnabled)
            .distinctUntilChanged()
    }

    /**
     * Only the two hang-up types and the send-SMS type pass the filter. The two hang-up types
     * produce a value with true as the second argument, and send-SMS produces false.
     */
    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return connector.messageFeature().observerMessage()
            .filter(HangupMessagePredicate::isHangupMessage)
            .map { message: FcMessageInfo ->
                if (message.type == FcMessageType.TELEPHONY_HANG_UP) {
                    return@map WKTelephonyHangup(null, true, null)
                }
                if (message.type == FcMessageType.TELEPHONY_HANG_UP_SMS) {
                    Timber.tag(TAG).i("ringingPhoneNumber=$currentPhoneNumber")
                    // The number comes from the phone listener and not from the message; the SMS
                    // text is used only when the message data is a String, otherwise it is null.
                    return@map WKTelephonyHangup(currentPhoneNumber, true, message.data as? String)
                }
                // A send-SMS message whose data is not an FcSendSms still emits a value, with null
                // number and content, instead of being dropped.
                val sendSmsForHangUp = (message.data as? FcSendSms)
                    ?: return@map WKTelephonyHangup(null, false, null)
                WKTelephonyHangup(
                    sendSmsForHangUp.phoneNumber,
                    false,
                    sendSmsForHangUp.content
                )
            }
    }

    override fun replayTelephonyHangup(
        endCall: WKNotificationAbility.ReplayResult,
        sendSms: WKNotificationAbility.ReplayResult,
    ): Completable {
        // Only the sendSms outcome reaches the SDK, as a boolean that is true just for SUCCESS.
        return connector.messageFeature().replayHangUpSms(sendSms == WKNotificationAbility.ReplayResult.SUCCESS)
    }

    override fun requestDeviceNotificationConfig(): Single<WKDeviceNotificationConfig> {
        // Fails lazily through the returned Single rather than by throwing, so callers see the
        // error on subscribe.
        if (!deviceConfigEnabled) {
            return Single.error(UnsupportedOperationException("Device notification config disabled"))
        }
        return deviceConfigState.enqueue {
            connector.configFeature().requestNotificationConfig()
                .map(::convertConfig)
        }
    }

    override fun sendAppNotification(
        packageName: String,
        title: String?,
        content: String?,
        subText: String?,
    ): Completable {
        val notificationId = getNotificationId(packageName)
        return rawSDK.notificationAbility
            .sendAppNotification(notificationId, title, content, subText)
    }

    override fun sendTelephonyNotification(
        type: Int,
        phoneNumber: String,
        contactName: String?,
    ): Completable {
        return rawSDK.notificationAbility
            .sendTelephonyNotification(type, phoneNumber, contactName)
    }

    /**
     * Read-modify-write: the current device config is fetched, merged with the request, written,
     * and then read again. The returned value is therefore what the device reports after the
     * write, not the merged value itself.
     */
    override fun setDeviceNotificationConfig(
        config: WKDeviceNotificationConfig,
        merge: Boolean,
    ): Single<WKDeviceNotificationConfig> {
        if (!deviceConfigEnabled) {
            return Single.error(UnsupportedOperationException("Device notification config disabled"))
        }
        return deviceConfigState.enqueue {
            val configFeature = connector.configFeature()
            configFeature.requestNotificationConfig()
                .flatMap { originConfig: FcNotificationConfig ->
                    val newConfig = mergeNotificationConfig(
                        originConfig,
                        config,
                        merge,
                        { packageName: String ->
                            val type = packageNotificationTypes[packageName] ?: return@mergeNotificationConfig null
                            // Unmapped packages yield null, and mergeNotificationConfig receives
                            // that null for them; mapped packages contribute their primary
                            // notificationId.
                            type.notificationId
                        },
                        rawSDK.notificationAbility::isSupportNotification
                    )
                    // The write completes first and the follow-up read starts only afterwards
                    // through andThen, so the read sees the new state.
                    configFeature
                        .setNotificationConfig(newConfig, true)
                        .andThen(configFeature.requestNotificationConfig())
                }
                .map(::convertConfig)
        }
    }

    override fun setTelephonyConfig(enabled: Boolean): Completable {
        if (deviceConfigEnabled) {
            // In config mode the switch is routed through the full config path with an empty
            // per-app map, so it shares the queue and the merge logic with app settings.
            return setDeviceNotificationConfig(
                WKDeviceNotificationConfig(
                    enabled,
                    emptyMap()
                )
            )
                .ignoreElement()
        }
        // All flag bytes start set; only the telephony flag (0) is toggled
        val notificationConfig = FcNotificationConfig.Builder(byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1))
            .setFlagEnabled(0, enabled)
            .create()
        return connector.configFeature().setNotificationConfig(notificationConfig)
    }

    /**
     * The queue is marked disconnected before the pending config request is cancelled. The
     * telephony helper is released before the two long-lived subscriptions end, so no further
     * callbacks update currentPhoneNumber.
     */
    fun dispose() {
        deviceConfigState.onConnectionChanged(false)
        configSubscription?.dispose()
        telephonyStateHelper.release()
        connectorStateSubscription.dispose()
        messageSubscription.dispose()
    }

    /**
     * Conversion uses the primary notificationId of each package together with the SDK support
     * predicate, matching the ids used by isSupportAppNotification.
     */
    private fun convertConfig(config: FcNotificationConfig): WKDeviceNotificationConfig {
        return parseNotificationConfig(
            config, packageNotificationTypes
                .mapValues { (_, type) -> type.notificationId }, rawSDK.notificationAbility::isSupportNotification
        )
    }

    /**
     * Resolves the notification id sent to the device for an app, or 255 when none is supported.
     */
    private fun getNotificationId(packageName: String): Int {
        // Worked case: com.google.android.gm maps to (24, 38). If 24 is supported it returns 38.
        // If not, it falls back to the otherEmail pair and returns 17 when 14 is supported.
        // Otherwise it returns 255.
        val fcNotificationType = packageNotificationTypes[packageName] ?: return 255
        val notificationAbility = rawSDK.notificationAbility
        if (notificationAbility.isSupportNotification(fcNotificationType.notificationId)) {
            return fcNotificationType.fallbackId
        }
        when (fcNotificationType.notificationId) {
            24, 25 -> if (notificationAbility.isSupportNotification(
                    14
                )
            ) {
                return 17
            }

            // com.whatsapp.w4b (26) falls back to the com.whatsapp pair, returning 12 when 9 is
            // supported.
            26 -> if (notificationAbility.isSupportNotification(
                    9
                )
            ) {
                return 12
            }
        }
        return 255
    }

    /**
     * Same flag index as telephonyConfig and setTelephonyConfig, so observed values agree with the
     * getter.
     */
    private object TelephonyFlagMapper {
        @JvmStatic
        fun isTelephonyFlagEnabled(config: FcNotificationConfig): Boolean {
            return config.isFlagEnabled(0)
        }
    }

    /**
     * The fetched config is discarded here; its value stays available through
     * deviceNotificationConfig via the queue's cache.
     */
    private object ConfigConsumer {
        @JvmStatic
        fun consume(config: WKDeviceNotificationConfig?) {
        }
    }

    private object ConfigErrorLogger {
        @JvmStatic
        fun logError(t: Throwable?) {
            Timber.w(t)
        }
    }

    private object ConnectorErrorLogger {
        @JvmStatic
        fun logError(t: Throwable?) {
            Timber.w(t)
        }
    }

    private object MessageErrorLogger {
        @JvmStatic
        fun logError(t: Throwable?) {
            Timber.w(t)
        }
    }

    private object HangupMessagePredicate {
        @JvmStatic
        fun isHangupMessage(message: FcMessageInfo): Boolean {
            return message.type == FcMessageType.TELEPHONY_HANG_UP || message.type == FcMessageType.TELEPHONY_HANG_UP_SMS || message.type == FcMessageType.TELEPHONY_SEND_SMS
        }
    }

    /**
     * Passed as the completion callback of the message subscription.
     */
    private fun noOp() {

    }
}
