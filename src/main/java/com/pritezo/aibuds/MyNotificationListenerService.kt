/*
 * Chooses which of the phone's notifications go to the watch and under which watch app type. The
 * SDK's base class calls the two overrides, one for the SDK and one for each notification's type.
 * A fixed package-to-type table, built once in the companion, drives the choice: listed packages
 * get their own type, unlisted ones a catch-all type, and the app's own notifications get null.
 */
package com.pritezo.aibuds

import android.content.Context
import android.service.notification.StatusBarNotification
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.message.FcAppType
import com.pritezo.fitcloud.sdk.v2.utils.notification.AbsNotificationListenerService
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.core.ProxyWearKit

/**
 * Forwards the phone's notifications to the FitCloud watch. Android binds it once the user gives
 * the app notification access.
 */
class MyNotificationListenerService : AbsNotificationListenerService() {

    /** The SDK of the app's FitCloud kit, whichever kit the app's WearKit is using now. */
    override fun getFcSDK(context: Context): FcSDK =
        (MyApplication.wearKit as ProxyWearKit).getKit(WKDeviceType.FIT_CLOUD).rawSDK as FcSDK

    /**
     * The watch's app type of the posting app (as the watch kit's notification table gives it), other
     * apps as OTHERS_APP. The app's own notifications (its foreground services) stay on the phone.
     */
    override fun getNotificationType(context: Context, sbn: StatusBarNotification): Int? {
        // The package comes from the context, so the check follows whatever package name the build
        // is installed under.
        if (sbn.packageName == context.packageName) return null
        // A package missing from APP_TYPES gets OTHERS_APP, so no package but the app's own ever
        // gets null.
        return APP_TYPES[sbn.packageName] ?: FcAppType.OTHERS_APP
    }

    companion object {
        /**
         * A HashMap filled once when the companion is first used; if a package were put twice, the
         * last put would win.
         */
        private val APP_TYPES: Map<String, Int> = HashMap<String, Int>().apply {
            // Two constants and two literal package names all map to SMS.
            listOf(PACKAGE_SMS, PACKAGE_SMS_VIVO, "com.google.android.apps.messaging", "com.samsung.android.messaging")
                .forEach { put(it, FcAppType.SMS) }
            // Sixteen email constants map to the generic EMAIL type; PACKAGE_EMAIL_1,
            // PACKAGE_EMAIL_6 and PACKAGE_EMAIL_19 are left out here because each gets a more
            // specific type below.
            listOf(
                PACKAGE_EMAIL_2, PACKAGE_EMAIL_3, PACKAGE_EMAIL_4, PACKAGE_EMAIL_5, PACKAGE_EMAIL_7, PACKAGE_EMAIL_8,
                PACKAGE_EMAIL_9, PACKAGE_EMAIL_10, PACKAGE_EMAIL_11, PACKAGE_EMAIL_12, PACKAGE_EMAIL_13,
                PACKAGE_EMAIL_14, PACKAGE_EMAIL_15, PACKAGE_EMAIL_16, PACKAGE_EMAIL_17, PACKAGE_EMAIL_18,
            ).forEach { put(it, FcAppType.EMAIL) }
            // Two email constants, PACKAGE_EMAIL_1 and PACKAGE_EMAIL_19, share the GMAIL type.
            put(PACKAGE_EMAIL_1, FcAppType.GMAIL)
            put(PACKAGE_EMAIL_19, FcAppType.GMAIL)
            put(PACKAGE_EMAIL_6, FcAppType.OUTLOOK)
            put(PACKAGE_QQ, FcAppType.QQ)
            put(PACKAGE_WECHAT, FcAppType.WECHAT)
            put(PACKAGE_FACEBOOK, FcAppType.FACEBOOK)
            put(PACKAGE_TWITTER, FcAppType.TWITTER)
            put(PACKAGE_LINKEDIN, FcAppType.LINKEDIN)
            put(PACKAGE_INSTAGRAM, FcAppType.INSTAGRAM)
            put(PACKAGE_PINTEREST, FcAppType.PINTEREST)
            put(PACKAGE_WHATS_APP, FcAppType.WHATSAPP)
            // PACKAGE_WHATS_APP_EXTRA gets a type of its own, unlike PACKAGE_SKYPE_EXTRA below,
            // which shares SKYPE with PACKAGE_SKYPE.
            put(PACKAGE_WHATS_APP_EXTRA, FcAppType.WHATSAPP_BUSINESS)
            put(PACKAGE_LINE, FcAppType.LINE)
            put(PACKAGE_FACEBOOK_MESSENGER, FcAppType.FACEBOOK_MESSENGER)
            put(PACKAGE_KAKAO, FcAppType.KAKAO)
            put(PACKAGE_SKYPE, FcAppType.SKYPE)
            put(PACKAGE_SKYPE_EXTRA, FcAppType.SKYPE)
            put(PACKAGE_TELEGRAM, FcAppType.TELEGRAM)
            put(PACKAGE_VIBER, FcAppType.VIBER)
            put(PACKAGE_SNAPCHAT, FcAppType.SNAPCHAT)
            put(PACKAGE_HIKE, FcAppType.HIKE)
            put(PACKAGE_YOUTUBE, FcAppType.YOUTUBE)
            put(PACKAGE_ZOOM, FcAppType.ZOOM)
            put(PACKAGE_TIKTOK, FcAppType.TIKTOK)
            put(PACKAGE_GPAY, FcAppType.GPAY)
            put(PACKAGE_AMAZON, FcAppType.AMAZON)
            put(PACKAGE_ZALO, FcAppType.ZALO)
            put(PACKAGE_DING_TALK, FcAppType.DING_TALK)
            put(PACKAGE_FEISHU, FcAppType.FEISHU)
            put(PACKAGE_MICROSOFT_TEAMS, FcAppType.MICROSOFT_TEAMS)
            put(PACKAGE_VK, FcAppType.VK)
            put(PACKAGE_YANDEX_GO, FcAppType.YANDEX_GO)
            put(PACKAGE_YANDEX_MARKET, FcAppType.YANDEX_MARKET)
            put(PACKAGE_SBERBANK, FcAppType.SBERBANK)
            put(PACKAGE_GOSUSLUGI, FcAppType.GOSUSLUGI)
            put(PACKAGE_MAX, FcAppType.MAX)
            put(PACKAGE_OZON, FcAppType.OZON)
            put(PACKAGE_WILDBERRIES, FcAppType.WILDBERRIES)
            put(PACKAGE_AVITO, FcAppType.AVITO)
            put(PACKAGE_GOLD_APPLE, FcAppType.GOLD_APPLE)
            put(PACKAGE_YANDEX_MAPS, FcAppType.YANDEX_MAPS)
        }
    }
}
