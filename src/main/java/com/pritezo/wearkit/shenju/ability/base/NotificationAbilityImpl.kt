/*
 * Bridges the wearable notification ability onto the watch SDK. App and call notifications become
 * WmNotification objects sent through the SDK's notification app, call control goes to its phone
 * app, and the telephony on/off flag is read, observed and written through DeviceConfigFeature. A
 * send that reports false is turned into a WKOperationException error by the checker objects, and
 * ignoreElement reduces each result to a Completable. Numbers emitted by the phone app's hangup
 * stream are mapped to WKTelephonyHangup values by HangupMapper.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.WmNotification
import com.base.sdk.port.app.AbAppPhone
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.utils.TimeUtils
import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

class NotificationAbilityImpl(
    private val rawSDK: SJUniWatch,
    private val configFeature: DeviceConfigFeature,
) : WKNotificationAbility {

    /**
     * One compat instance is created per ability; it holds no state, only a fixed list of package
     * names.
     */
    override val compat: WKNotificationAbility.Compat = AppNotificationCompat()

    /**
     * Read fresh on every access, so it reflects the feature's current value rather than one
     * captured at construction.
     */
    override val telephonyConfig: Boolean get() {
        return configFeature.isTelephonyEnabled
    }

    override fun observeTelephonyConfig(replay: Boolean): Observable<Boolean> {
        // When replay is true, the current value is emitted first, ahead of later changes;
        // otherwise only the feature's own stream is returned.
        return configFeature.observeTelephonyEnabled().run {
            if (replay) {
                startWithItem(configFeature.isTelephonyEnabled)
            } else {
                this
            }
        }
    }

    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return rawSDK.wmApps.appPhone.observePhoneHangUp
            .map(HangupMapper)
    }

    override fun replayTelephonyHangup(endCall: WKNotificationAbility.ReplayResult, sendSms: WKNotificationAbility.ReplayResult): Completable {
        return Completable.complete()
    }

    override fun sendAppNotification(packageName: String, title: String?, text: String?, extra: String?): Completable {
        var mTitle: String? = title
        var mText: String? = text
        // When the title or the text is missing but extra has content, extra becomes the whole
        // title and the text is dropped. For example, title "Chat", text null and extra "Chat: hi"
        // sends title "Chat: hi" with no content. If extra is also empty, the title and text are
        // sent as given.
        if ((mTitle.isNullOrEmpty() || mText.isNullOrEmpty()) && !extra.isNullOrEmpty()) {
            mTitle = extra
            mText = null
        }
        // The timestamp is formatted to the minute in the phone's default zone, and a false result
        // from the SDK becomes an error through NotificationSendChecker.
        return rawSDK.wmApps.appNotification.sendNotification(
            wmNotification = WmNotification(
                pkn = packageName,
                title = mTitle,
                content = mText,
                time = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
            )
        ).doOnSuccess(NotificationSendChecker)
            .ignoreElement()
    }

    override fun sendTelephonyNotification(action: Int, phoneNumber: String, senderName: String?): Completable {
        return when (action) {
            // Show the incoming call on the watch
            1 -> {
                // The title falls back to the number when no sender name is known, so in that case
                // both title and content show the number.
                rawSDK.wmApps.appNotification.sendNotification(
                    wmNotification = WmNotification(
                        pkn = "com.android.call",
                        title = if (senderName.isNullOrEmpty()) {
                            phoneNumber
                        } else {
                            senderName
                        },
                        content = phoneNumber,
                        time = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")
                    ),
                ).doOnSuccess(CallNotificationSendChecker)
                    .ignoreElement()
            }
            2 -> {
                // fromAction defers the call command until subscription, so nothing is sent if the
                // Completable is never subscribed; actions other than 1 to 3 complete without
                // doing anything.
                Completable.fromAction { placeCall() }
            }
            3 -> {
                Completable.fromAction { hangUp() }
            }
            else -> {
                Completable.complete()
            }
        }
    }

    override fun setTelephonyConfig(isEnable: Boolean): Completable {
        return configFeature.sendTelephony(isEnable)
    }

    private fun placeCall() {
        rawSDK.wmApps.appPhone.sendPhoneCallAction(AbAppPhone.PhoneAction.CALL)
    }

    private fun hangUp() {
        rawSDK.wmApps.appPhone.sendPhoneCallAction(AbAppPhone.PhoneAction.HANG_UP)
    }

    /**
     * Throwing from doOnSuccess turns a false send result into an onError carrying
     * WKOperationException; CallNotificationSendChecker below behaves the same way.
     */
    object NotificationSendChecker : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            if (!t) {
                throw WKOperationException()
            }
        }
    }

    object CallNotificationSendChecker : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            if (!t) {
                throw WKOperationException()
            }
        }
    }

    object HangupMapper : Function<Number, WKTelephonyHangup> {
        override fun apply(raw: Number): WKTelephonyHangup {
            return createHangup(raw.toInt())
        }

        private fun createHangup(action: Int): WKTelephonyHangup {
            return WKTelephonyHangup(null, true, null)
        }
    }

    class AppNotificationCompat : WKNotificationAbility.Compat {

        override fun isSupportAppNotification(packageName: String): Boolean {
            // A name counts as supported only if it exactly matches, case-sensitively, one of
            // these package names; any other name, including an empty one, returns false.
            return packageName == "com.tencent.mobileqq" ||
                    packageName == "com.tencent.mm" ||
                    packageName == "com.facebook.katana" ||
                    packageName == "com.twitter.android" ||
                    packageName == "com.linkedin.android" ||
                    packageName == "com.instagram.android" ||
                    packageName == "com.whatsapp" ||
                    packageName == "jp.naver.line.android" ||
                    packageName == "com.facebook.orca" ||
                    packageName == "com.kakao.talk" ||
                    packageName == "org.telegram.messenger" ||
                    packageName == "com.snapchat.android" ||
                    packageName == "com.android.mms" ||
                    packageName == "com.skype.raider" ||
                    packageName == "com.android.email" ||
                    packageName == "com.google.android.gm" ||
                    packageName == "com.microsoft.office.outlook"
        }
    }
}
