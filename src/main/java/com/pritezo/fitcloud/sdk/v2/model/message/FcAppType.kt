/*
 * Defines the integer codes that name the app a message comes from, as an Android IntDef
 * annotation. An Int parameter, field or return value marked @FcAppType is checked by lint against
 * the constants listed in the @IntDef, and all of those constants live in the companion object. No
 * flag is set, so each value is one exact code and cannot be OR-ed with another. Every name this
 * set shares with FcNotificationType has the same number in both, so a value means the same app in
 * either set.
 */
package com.pritezo.fitcloud.sdk.v2.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * 应用类型
 */
@IntDef(
    FcAppType.OTHERS_APP,
    FcAppType.SMS,
    FcAppType.WECHAT,
    FcAppType.QQ,
    FcAppType.FACEBOOK,
    FcAppType.TWITTER,
    FcAppType.LINKEDIN,
    FcAppType.INSTAGRAM,
    FcAppType.PINTEREST,
    FcAppType.WHATSAPP,
    FcAppType.LINE,
    FcAppType.FACEBOOK_MESSENGER,
    FcAppType.KAKAO,
    FcAppType.SKYPE,
    FcAppType.EMAIL,
    FcAppType.TELEGRAM,
    FcAppType.VIBER,
    FcAppType.CALENDAR,
    FcAppType.SNAPCHAT,

    FcAppType.ZOOM,
    FcAppType.APPLE_MUSIC,
    FcAppType.HIKE,
    FcAppType.YOUTUBE,
    FcAppType.TIKTOK,
    FcAppType.GMAIL,
    FcAppType.OUTLOOK,
    FcAppType.WHATSAPP_BUSINESS,
    FcAppType.FASTRACK,
    FcAppType.TITAN,
    FcAppType.GPAY,
    FcAppType.AMAZON,
    FcAppType.PHONE_PE,
    FcAppType.HINGE,
    FcAppType.FLIPKART,
    FcAppType.MY_NTRA,
    FcAppType.MEESHO,
    FcAppType.ZIVAME,
    FcAppType.AJIO,
    FcAppType.URBANIC,
    FcAppType.NYKAA,

    FcAppType.HEALTHIFY_ME,
    FcAppType.CULT_FIT,
    FcAppType.FLO,
    FcAppType.BUMBLE,
    FcAppType.UBER,
    FcAppType.SWIGGY,
    FcAppType.ZOMATO,
    FcAppType.TIRA,
    FcAppType.ZALO,
    FcAppType.DING_TALK,
    FcAppType.FEISHU,
    FcAppType.MICROSOFT_TEAMS,
    FcAppType.GOOGLE_PAY,
    FcAppType.GOOGLE_DRIVE,
    FcAppType.JIO_HOTSTAR,
    FcAppType.PAYTM,

    FcAppType.KISMETOS,
    FcAppType.VK,
    FcAppType.YANDEX_GO,
    FcAppType.YANDEX_MARKET,
    FcAppType.SBERBANK,
    FcAppType.GOSUSLUGI,
    FcAppType.MAX,
    FcAppType.OZON,
    FcAppType.WILDBERRIES,
    FcAppType.AVITO,
    FcAppType.GOLD_APPLE,
    FcAppType.YANDEX_MAPS,
)
/**
 * BINARY retention keeps the annotation in compiled classes so lint can check callers in other
 * modules. It cannot be seen through reflection, so nothing checks these values while the code
 * runs.
 */
@Retention(AnnotationRetention.BINARY)
annotation class FcAppType {

    companion object {

        /**
         * 255 sits well above 83, the highest named app code, so it stays clear of the numbered
         * block.
         */
        const val OTHERS_APP = 255

        // 基础应用
        const val SMS = 4            // 短信
        const val WECHAT = 6         // 微信
        /**
         * Line order is not value order here: QQ is 5 and WECHAT is 6. Sort by value, not by
         * position, when looking for a free code.
         */
        const val QQ = 5             // QQ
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

        /**
         * This group is also out of order, with HIKE 33, YOUTUBE 34, APPLE_MUSIC 35 and ZOOM 36.
         * Values 1 to 3 and 22 to 32 are used by no constant in this annotation.
         */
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
        const val PHONE_PE = 45 // PhonePe
        const val HINGE = 46 // Hinge
        const val FLIPKART = 47 // Flipkart
        const val MY_NTRA = 48 // MyNtra
        const val MEESHO = 49 // Meesho
        const val ZIVAME = 50 // Zivame
        const val AJIO = 51
        const val URBANIC = 52 // Urbanic
        const val NYKAA = 53 // Nykaa

        const val HEALTHIFY_ME = 54 // Healthify Me
        const val CULT_FIT = 55
        const val FLO = 56
        const val BUMBLE = 57
        const val UBER = 58
        const val SWIGGY = 59
        const val ZOMATO = 60
        const val TIRA = 61
        const val ZALO = 62 // Zalo
        const val DING_TALK = 63
        const val FEISHU = 64 // FeiShu
        const val MICROSOFT_TEAMS = 65
        const val GOOGLE_PAY = 66
        const val GOOGLE_DRIVE = 67
        const val JIO_HOTSTAR = 68
        const val PAYTM = 69 // paytm


        /**
         * 70 and 71 are skipped between PAYTM 69 and KISMETOS 72. FcNotificationType already gives
         * 71 to TELEPHONY_HANG_UP.
         */
        const val KISMETOS = 72
        const val VK = 73 // VK
        const val YANDEX_GO = 74 // Yandex Go
        const val YANDEX_MARKET = 75 // Yandex Market
        /**
         * 76 to 80 are declared in reverse value order (SBERBANK 76, WILDBERRIES 77, OZON 78, MAX
         * 79, GOSUSLUGI 80). Each number from 72 to 83 is used once, so the next free code is 84.
         */
        const val SBERBANK = 76
        const val GOSUSLUGI = 80
        const val MAX = 79
        const val OZON = 78
        const val WILDBERRIES = 77
        const val AVITO = 81
        const val GOLD_APPLE = 82
        const val YANDEX_MAPS = 83
    }
}
