/*
 * Defines one combined, deprecated set of notification codes, holding both call states and app
 * codes, as an IntDef annotation with BINARY retention. The call states take 1 to 3, 25 and 71,
 * numbers that no app constant here uses, so a single Int can carry either kind without ambiguity.
 * Every app name also found in FcAppType keeps the same number, so a value read against one set
 * names the same app in the other.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@IntDef(
    FcNotificationType.OTHERS_APP,
    FcNotificationType.SMS,
    FcNotificationType.WECHAT,
    FcNotificationType.QQ,
    FcNotificationType.FACEBOOK,
    FcNotificationType.TWITTER,
    FcNotificationType.LINKEDIN,
    FcNotificationType.INSTAGRAM,
    FcNotificationType.PINTEREST,
    FcNotificationType.WHATSAPP,
    FcNotificationType.LINE,
    FcNotificationType.FACEBOOK_MESSENGER,
    FcNotificationType.KAKAO,
    FcNotificationType.SKYPE,
    FcNotificationType.EMAIL,
    FcNotificationType.TELEGRAM,
    FcNotificationType.VIBER,
    FcNotificationType.CALENDAR,
    FcNotificationType.SNAPCHAT,

    FcNotificationType.TELEPHONY_INCOMING,
    FcNotificationType.TELEPHONY_ANSWERED,
    FcNotificationType.TELEPHONY_REJECTED,
    FcNotificationType.TELEPHONY_HANG_UP,

    FcNotificationType.TELEPHONY_MISSED,

    FcNotificationType.ZOOM,
    FcNotificationType.APPLE_MUSIC,
    FcNotificationType.HIKE,
    FcNotificationType.YOUTUBE,
    FcNotificationType.TIKTOK,
    FcNotificationType.GMAIL,
    FcNotificationType.OUTLOOK,
    FcNotificationType.WHATSAPP_BUSINESS,
    FcNotificationType.FASTRACK,
    FcNotificationType.TITAN,
    FcNotificationType.GPAY,
    FcNotificationType.AMAZON,
    FcNotificationType.DING_TALK,
    FcNotificationType.FEISHU,

    FcNotificationType.MICROSOFT_TEAMS,
    FcNotificationType.ZALO,
    FcNotificationType.VK,
    FcNotificationType.YANDEX_GO,
    FcNotificationType.YANDEX_MARKET,
    FcNotificationType.SBERBANK,
    FcNotificationType.GOSUSLUGI,
    FcNotificationType.MAX,
    FcNotificationType.OZON,
    FcNotificationType.WILDBERRIES,
    FcNotificationType.AVITO,
    FcNotificationType.GOLD_APPLE,
    FcNotificationType.YANDEX_MAPS,
)
/**
 * The deprecation only produces a compile-time warning. Callers still build, and lint still checks
 * their values against the list above.
 */
@Retention(AnnotationRetention.BINARY)
@Deprecated(message = "Use FcAppType or FcTelephony instead")
annotation class FcNotificationType {

    companion object {

        /**
         * Call states 1 to 3 sit below SMS at 4, the lowest app code, which keeps them apart from
         * every app value.
         */
        const val TELEPHONY_INCOMING = 1
        const val TELEPHONY_ANSWERED = 2
        const val TELEPHONY_REJECTED = 3
        /**
         * HANG_UP leaves the 1 to 3 run and takes 71. That value lies in the unused gap between
         * MICROSOFT_TEAMS 65 and VK 73.
         */
        const val TELEPHONY_HANG_UP = 71

        /**
         * 25 lies in the unused span between SNAPCHAT 21 and HIKE 33.
         */
        const val TELEPHONY_MISSED = 25 //未接

        const val OTHERS_APP = 255

        const val SMS = 4            //短信
        const val WECHAT = 6         //微信
        const val QQ = 5             //QQ
        const val FACEBOOK = 7
        const val TWITTER = 8
        const val LINKEDIN = 9
        const val INSTAGRAM = 10
        const val PINTEREST = 11
        const val WHATSAPP = 12
        const val LINE = 13
        const val FACEBOOK_MESSENGER = 14
        const val KAKAO = 15
        const val SKYPE = 16
        const val EMAIL = 17
        const val TELEGRAM = 18
        const val VIBER = 19
        const val CALENDAR = 20
        const val SNAPCHAT = 21

        const val ZOOM = 36
        const val APPLE_MUSIC = 35
        const val HIKE = 33
        const val YOUTUBE = 34
        const val TIKTOK = 37
        const val GMAIL = 38
        const val OUTLOOK = 39
        const val WHATSAPP_BUSINESS = 40
        const val FASTRACK = 41
        const val TITAN = 42
        const val GPAY = 43
        const val AMAZON = 44
        const val DING_TALK = 63

        const val FEISHU = 64 // FeiShu

        const val MICROSOFT_TEAMS = 65

        const val ZALO = 62

        const val YANDEX_GO = 74
        const val YANDEX_MARKET = 75
        const val SBERBANK = 76
        /**
         * 74 to 83 are declared out of value order, but each number in that span is used exactly
         * once.
         */
        const val OZON = 78
        const val WILDBERRIES = 77
        const val GOSUSLUGI = 80
        const val MAX = 79
        const val AVITO = 81
        const val GOLD_APPLE = 82
        const val YANDEX_MAPS = 83


        const val VK = 73
    }
}
