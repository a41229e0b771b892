/*
 * Forwards the text of posted notifications to a connected device through the FcSDK connector.
 * Subclasses decide which notifications count (getNotificationType) and may replace the parsing
 * (parser). For each post, onNotificationPosted picks a StatusBarNotificationUtil routine by
 * package to build a single string and a title/body pair, drops repeats from one package within
 * 500 ms, and sends either the pair or the string depending on a device feature. Two in-memory
 * caches live across callbacks, the last text per package and the parsed email notification ids;
 * onNotificationRemoved and onTrimMemory prune them.
 */
package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.app.Notification
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.SparseBooleanArray
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import java.util.Locale
import kotlin.math.abs
import timber.log.Timber

/**
 * Listens to posted notifications, extracts their text per app and forwards it to the connected device.
 */
abstract class AbsNotificationListenerService : NotificationListenerService() {

    /**
     * Compared with StatusBarNotification.packageName in onNotificationPosted; constants not named
     * in its when branches, such as PACKAGE_SMS or PACKAGE_FACEBOOK, take the fallback parse.
     * Being public consts, subclasses can use them too.
     */
    companion object {
        const val TAG = "Fc#NLS"

        const val PACKAGE_TELEGRAM = "org.telegram.messenger"

        const val PACKAGE_SMS_VIVO = "com.android.mms.service"

        const val PACKAGE_SMS = "com.android.mms"
        const val PACKAGE_EMAIL_1 = "com.google.android.gm"
        const val PACKAGE_EMAIL_2 = "com.tencent.androidqqmail"
        const val PACKAGE_EMAIL_3 = "com.netease.mail"
        const val PACKAGE_EMAIL_4 = "com.netease.mobimail"
        const val PACKAGE_EMAIL_5 = "com.yahoo.mobile.client.android.mail"
        const val PACKAGE_EMAIL_6 = "com.microsoft.office.outlook"
        const val PACKAGE_EMAIL_7 = "com.my.mail"
        const val PACKAGE_EMAIL_8 = "com.mailbox.email"
        const val PACKAGE_EMAIL_9 = "com.appple.app.email"
        const val PACKAGE_EMAIL_10 = "com.tohsoft.mail.email.emailclient"
        const val PACKAGE_EMAIL_11 = "ru.mail.mailapp"
        const val PACKAGE_EMAIL_12 = "me.bluemail.mail"
        const val PACKAGE_EMAIL_13 = "net.daum.android.solmail"
        const val PACKAGE_EMAIL_14 = "ch.protonmail.android"
        const val PACKAGE_EMAIL_15 = "park.outlook.sign.in.clint"
        const val PACKAGE_EMAIL_16 = "park.yahoo.sign.in.app"
        const val PACKAGE_EMAIL_17 = "com.google.android.apps.inbox"
        const val PACKAGE_EMAIL_18 = "com.android.email"
        const val PACKAGE_EMAIL_19 = "com.google.android.gm.lite"
        const val PACKAGE_FACEBOOK = "com.facebook.katana"
        const val PACKAGE_FACEBOOK_MESSENGER = "com.facebook.orca"
        const val PACKAGE_SKYPE = "com.skype.raider"
        const val PACKAGE_SKYPE_EXTRA = "com.skype.rover"
        const val PACKAGE_WHATS_APP = "com.whatsapp"
        const val PACKAGE_WHATS_APP_EXTRA = "com.whatsapp.w4b"
        const val PACKAGE_WECHAT = "com.tencent.mm"                 // WeChat
        const val PACKAGE_QQ = "com.tencent.mobileqq"
        const val PACKAGE_LINE = "jp.naver.line.android"
        const val PACKAGE_SNAPCHAT = "com.snapchat.android"
        const val PACKAGE_TWITTER = "com.twitter.android"
        const val PACKAGE_LINKEDIN = "com.linkedin.android"
        const val PACKAGE_VIBER = "com.viber.voip"
        const val PACKAGE_MICROSOFT_TEAMS = "com.microsoft.teams"
        const val PACKAGE_KAKAO = "com.kakao.talk"
        const val PACKAGE_HIKE = "com.bsb.hike"
        const val PACKAGE_FEISHU = "com.ss.android.lark"
        const val PACKAGE_DING_TALK = "com.alibaba.android.rimet"
        const val PACKAGE_ZALO = "com.zing.zalo"
        const val PACKAGE_INSTAGRAM = "com.instagram.android"


        const val PACKAGE_TIKTOK = "com.ss.android.ugc.trill"
        const val PACKAGE_YOUTUBE = "com.google.android.youtube"
        const val PACKAGE_DOUYIN = "com.ss.android.ugc.aweme"//抖音
        const val PACKAGE_VK = "com.vkontakte.android"
        const val PACKAGE_PINTEREST = "com.pinterest"
        const val PACKAGE_GPAY = "com.cc.grameenphone"
        const val PACKAGE_OZON = "ru.ozon.app.android"
        const val PACKAGE_WILDBERRIES = "com.wildberries.ru"
        const val PACKAGE_GOLD_APPLE = "goldapple.ru.goldapple.customers"
        const val PACKAGE_GOSUSLUGI = "ru.rostel"
        const val PACKAGE_YANDEX_MARKET = "ru.beru.android"
        const val PACKAGE_SBERBANK = "ru.sberbankmobile"
        const val PACKAGE_YANDEX_MAPS = "ru.yandex.yandexmaps"
        const val PACKAGE_YANDEX_GO = "ru.yandex.taxi"
        const val PACKAGE_MAX = "ru.oneme.app"
        const val PACKAGE_AMAZON = "com.amazon.mShop.android.shopping" // 亚马逊
        const val PACKAGE_AVITO = "com.avito.android" // Avito
        const val PACKAGE_ZOOM = "us.zoom.videomeetings" // 视频会议

    }

    /**
     * Result of [parser]. When [consumed] is true, [content] is used instead of the built-in parsing.
     */
    data class ParserResult(
            val consumed: Boolean,
            val content: String?
    )

    /**
     * Called once per post that passed getNotificationType. Null or consumed=false keeps the
     * built-in per-package parsing; consumed=true makes content its content and the pair ("",
     * content), and a null or empty content then means nothing is sent.
     */
    open fun parser(sbn: StatusBarNotification): ParserResult? {
        return null
    }

    /**
     * Called again on every lifecycle and post callback rather than cached here.
     */
    abstract fun getFcSDK(context: Context): FcSDK

    /**
     * A null result drops the notification before any parsing; a non-null value is passed
     * unchanged as the type argument of sendNotification.
     */
    abstract fun getNotificationType(context: Context, sbn: StatusBarNotification): Int?

    fun parseContent(n: Notification?): String? {
        if (n == null) return null
        // Used by the PACKAGE_TWITTER, PACKAGE_DING_TALK and PACKAGE_SNAPCHAT branch; differs from
        // parseFallbackContent only in passing intArrayOf(11) instead of intArrayOf(11, 0).
        return StatusBarNotificationUtil.parserNotification(n, 0, intArrayOf(11), false, null)
    }

    fun parseContentPair(n: Notification?): Pair<String?, String?>? {
        if (n == null) return null
        return StatusBarNotificationUtil.parserNotificationPair(n, 0, intArrayOf(11), false, null)
    }

    /**
     * Default for every package without its own branch; the PACKAGE_LINE branch calls the same
     * routine with the same arguments directly.
     */
    fun parseFallbackContent(n: Notification?): String? {
        if (n == null) return null
        return StatusBarNotificationUtil.parserNotification(
                n,
                0,
                intArrayOf(11, 0),
                false,
                null
        )
    }

    fun parseFallbackContentPair(n: Notification?): Pair<String?, String?>? {
        if (n == null) return null
        return StatusBarNotificationUtil.parserNotificationPair(
            n,
            0,
            intArrayOf(11, 0),
            false,
            null
        )
    }

    /**
     * Last forwarded text of a package, used to drop repeated callbacks.
     */
    data class CacheText(val text: String, val timStamp: Long)

    /**
     * One entry per package, replaced after every non-empty parse even when that callback is then
     * dropped as a repeat, so comparisons are always against the most recent callback.
     */
    private val lastTextByPackage = hashMapOf<String, CacheText>()

    /**
     * Gmail notification ids whose content has already been parsed
     */
    private val sentNotificationIds = SparseBooleanArray(5)

    override fun onCreate() {
        super.onCreate()
        /**
         * Passes null first; the connector gets this instance only in onListenerConnected and gets
         * null again on disconnect.
         */
        getFcSDK(this).connector.musicControlNotificationListenerService(null)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Timber.tag(TAG).i("onListenerConnected")
        getFcSDK(this).connector.musicControlNotificationListenerService(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Timber.tag(TAG).i("onListenerDisconnected")
        getFcSDK(this).connector.musicControlNotificationListenerService(null)
        // javaClass is the concrete runtime class, so the rebind request names the running
        // subclass rather than this abstract class.
        NotificationListenerServiceUtil.requestRebind(this,javaClass)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // A null sbn or a null notification makes the whole callback a no-op.
        val notification = sbn?.notification
        if (sbn != null && notification != null) {
            val packageName = sbn.packageName
            if (packageName.isNullOrEmpty()) return
            Timber.tag(TAG).i("mmm onNotificationPosted:%s", packageName)
            val notificationType = getNotificationType(this, sbn)
            if (notificationType == null) {
                return
            }
            Timber.tag(TAG).i("mmm onNotificationPosted:notificationType = $notificationType")
            Timber.tag(TAG).i("mmm onNotificationPosted:sbn = $sbn")

            val parseResult = parser(sbn)

            // Always used for the empty check and the repeat check, and sent as the body when the
            // device lacks APP_NOTIFICATION_TITLE or the pair's second part is null.
            val content: String? = if (parseResult?.consumed == true) {
                parseResult.content
            } else {
                when (packageName) {
                    PACKAGE_WHATS_APP, PACKAGE_WHATS_APP_EXTRA -> {
                        StatusBarNotificationUtil.parserWhatsApp(notification)
                    }
                    PACKAGE_TELEGRAM -> StatusBarNotificationUtil.parserNotification(notification, 2, intArrayOf(11), false, ": ")
                    PACKAGE_SKYPE, PACKAGE_SKYPE_EXTRA -> StatusBarNotificationUtil.parserNotification(notification, 0, intArrayOf(20, 11), true, ": ")
                    PACKAGE_TWITTER, PACKAGE_DING_TALK, PACKAGE_SNAPCHAT -> parseContent(notification)
                    // Forwarded when the category is CATEGORY_MESSAGE or the notification is not
                    // ongoing; an ongoing non-message one yields null and is dropped by the empty
                    // check.
                    PACKAGE_VIBER -> if (Notification.CATEGORY_MESSAGE == notification.category || !sbn.isOngoing) {
                        StatusBarNotificationUtil.parserNotification(notification, 0, intArrayOf(11), false, null)
                    } else {
                        null
                    }
                    PACKAGE_LINE -> {
                        StatusBarNotificationUtil.parserNotification(notification, 0, intArrayOf(11, 0), false, null)
                        }
                    PACKAGE_EMAIL_19, PACKAGE_EMAIL_1 -> {
                        // SparseBooleanArray.get returns false for an unknown id, so an id's first
                        // post is parsed and, once it gives non-empty text, marked. Example: id 7
                        // posted, parsed and marked; id 7 updated, null and nothing sent; id 7
                        // removed and posted again, parsed again.
                        if(!sentNotificationIds.get(sbn.id)) {
                            StatusBarNotificationUtil.parserGmail(notification).also { content ->
                                if (!content.isNullOrEmpty()) {
                                    sentNotificationIds.put(sbn.id, true)
                                }
                            }
                        } else {
                            null
                        }
                    }
                    PACKAGE_WECHAT -> StatusBarNotificationUtil.parserWeChat(notification)
                    PACKAGE_INSTAGRAM -> {
                        StatusBarNotificationUtil.parserNotification(notification, 2, intArrayOf(11), false, ": ")
                    }
                    PACKAGE_EMAIL_6, PACKAGE_QQ -> StatusBarNotificationUtil.parserQQWeChat(notification)
                    PACKAGE_EMAIL_2, PACKAGE_FACEBOOK_MESSENGER -> {
                        StatusBarNotificationUtil.parserNotification(notification, 0, intArrayOf(0, 11), false, null)
                    }
                    PACKAGE_DOUYIN, PACKAGE_FEISHU -> StatusBarNotificationUtil.parserNormalTitleContent(notification)
                    PACKAGE_EMAIL_3, PACKAGE_EMAIL_4 -> StatusBarNotificationUtil.parserNotification(notification, 8, intArrayOf(22), false, null)


                    else -> parseFallbackContent(notification)
                }
            }

            // Title and content as separate parts, sent to devices that support feature 543
            val contentPair: Pair<String?, String?>? = if (parseResult?.consumed == true) {
                Pair("", parseResult.content)
            } else {
                when (packageName) {
                    PACKAGE_WHATS_APP, PACKAGE_WHATS_APP_EXTRA -> StatusBarNotificationUtil.parserWhatsAppPair(notification)
                    PACKAGE_TELEGRAM -> StatusBarNotificationUtil.parserNotificationPair(notification, 2, intArrayOf(11), false, ": ")
                    PACKAGE_SKYPE, PACKAGE_SKYPE_EXTRA -> StatusBarNotificationUtil.parserNotificationPair(notification, 0, intArrayOf(20, 11), true, ": ")
                    PACKAGE_TWITTER, PACKAGE_DING_TALK, PACKAGE_SNAPCHAT -> parseContentPair(notification)
                    PACKAGE_VIBER -> if (Notification.CATEGORY_MESSAGE == notification.category || !sbn.isOngoing) {
                        StatusBarNotificationUtil.parserNotificationPair(notification, 0, intArrayOf(11), false, null)
                    } else {
                        null
                    }
                    PACKAGE_LINE -> StatusBarNotificationUtil.parserNotificationPair(notification, 0, intArrayOf(11, 0), false, null)
                    // Reads and marks the same sentNotificationIds as the content branch; here the
                    // mark is set when the pair's second part is non-empty.
                    PACKAGE_EMAIL_19, PACKAGE_EMAIL_1 -> {
                        if (!sentNotificationIds.get(sbn.id)) {
                            StatusBarNotificationUtil.parserGmailPair(notification).also { gmailPair ->
                                if (!gmailPair?.second.isNullOrEmpty()) {
                                    sentNotificationIds.put(sbn.id, true)
                                }
                            }
                        } else {
                            null
                        }
                    }
                    PACKAGE_WECHAT -> StatusBarNotificationUtil.parserWeChatPair(notification)
                    PACKAGE_INSTAGRAM -> StatusBarNotificationUtil.parserNotificationPair(notification, 2, intArrayOf(11), false, ": ")
                    PACKAGE_EMAIL_6, PACKAGE_QQ -> StatusBarNotificationUtil.parserQQWeChatPair(notification)
                    PACKAGE_EMAIL_2, PACKAGE_FACEBOOK_MESSENGER -> StatusBarNotificationUtil.parserNotificationPair(notification, 0, intArrayOf(0, 11), false, null)
                    PACKAGE_DOUYIN, PACKAGE_FEISHU -> StatusBarNotificationUtil.parserNormalTitleContentPair(notification)
                    PACKAGE_EMAIL_3, PACKAGE_EMAIL_4 -> StatusBarNotificationUtil.parserNotificationPair(notification, 8, intArrayOf(22), false, null)
                    else -> parseFallbackContentPair(notification)
                }
            }

            // Holds the first element of whatever pair the routine returned, null when contentPair
            // is null; it is sent as the title only when the device supports
            // APP_NOTIFICATION_TITLE.
            val senderPhoneNumber = contentPair?.first

            val model = Build.MODEL
            // True when Build.MANUFACTURER matches ignoring case or the model lowercased with
            // Locale.ROOT contains the same word; Locale.ROOT keeps the lowercasing independent of
            // the user's language.
            val VIVO =
                    "vivo".equals(Build.MANUFACTURER, ignoreCase = true) || model.lowercase(Locale.ROOT)
                            .contains("vivo")
            // On such devices PACKAGE_SMS_VIVO posts are never forwarded; on other devices that
            // package goes through the fallback parse.
            if (packageName == PACKAGE_SMS_VIVO && VIVO) {
                Timber.tag(TAG).i("VIVO phone SMS intercept")
                return
            }
            Timber.tag(TAG).i("content:%s, postTime:%d", content, sbn.postTime)
            // Returning here leaves the cache untouched, so an empty update never replaces a
            // package's last text.
            if (content.isNullOrEmpty()) return
            val item = CacheText(content, sbn.postTime)
            val lastItem = lastTextByPackage[packageName]
            // Stored before the comparison, so a dropped repeat still becomes the new reference
            // point.
            lastTextByPackage[packageName] = item
            // The listener may report the same notification more than once
            if (lastItem != null) {
                // Same text and postTimes under 500 ms apart in either order, thanks to abs.
                // Example: "Hi" at 1000, 1300 and 1700: 1300 is 300 from 1000 and dropped, 1700 is
                // 400 from 1300 and dropped too; "Hi" at 1000 then 1600 (600) is sent.
                if (lastItem.text == item.text
                        && abs(lastItem.timStamp - item.timStamp) < 500
                ) {
                    //time is too small ,ignored
                    return
                }
            }
            // With APP_NOTIFICATION_TITLE the title and body go separately, the body falling back
            // to content when the pair or its second part is null.
            if (getFcSDK(this).connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.APP_NOTIFICATION_TITLE)) {
                // onErrorComplete turns a send error into completion and the subscription is not
                // kept, so failures never reach this callback.
                getFcSDK(this).connector.messageFeature()
                        .sendNotification(notificationType, senderPhoneNumber, contentPair?.second ?: content)
                        .onErrorComplete().subscribe()
            }else {
                getFcSDK(this).connector.messageFeature()
                        .sendNotification(notificationType, null, content)
                        .onErrorComplete().subscribe()
            }
        }
    }


    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val packageName = sbn?.packageName
        if (sbn == null || packageName.isNullOrEmpty()) return
        Timber.tag(TAG).i("onNotificationRemoved:%s", packageName)
        // Only the two email packages use sentNotificationIds; deleting the id lets a later post
        // with the same id be parsed and sent again.
        if (PACKAGE_EMAIL_1 == packageName || PACKAGE_EMAIL_19 == packageName) {
            sentNotificationIds.delete(sbn.id)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Timber.tag(TAG).i("onTrimMemory:%d", level)
        // Only at TRIM_MEMORY_COMPLETE or above are both caches emptied; afterwards a package's
        // next post is never treated as a repeat, and a still-shown email id can be parsed and
        // sent once more.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            lastTextByPackage.clear()
            sentNotificationIds.clear()
        }
    }

}
