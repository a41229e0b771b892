/*
 * Connects the notification ability interface to the watch protocol. Telephony config calls go to
 * the connector's device info manager. App and call notices are built as protobuf messages and
 * sent through sendPacketOperation. Hangup requests are picked out of the connector's incoming
 * packet stream. A fixed table maps Android package names to numeric notification types, and a
 * type is used only when the device's notification flags enable it. Besides the connector, each
 * instance holds that table, which is filled once at construction and only read afterwards.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._AppNotice
import com.pritezo.wearkit.prototb.internal.pb._HangupRequest
import com.pritezo.wearkit.prototb.internal.pb._HangupResponse
import com.pritezo.wearkit.prototb.internal.pb._TelephonyNotice
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import com.pritezo.wearkit.prototb.util.isPbFlagEnabled
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/**
 * Notification cmd 4, hangup request key 3.
 */
private inline val ProtocolPacket.isHangupPacket: Boolean
    get() {
        // Both bytes must match, so a packet with cmd 4 but any other key does not count as a
        // hangup request and is dropped by HangupPacketFilter.
        return cmd == 4.toByte() && key == 3.toByte()
    }

/**
 * Holds no connection state of its own. Every call reads from, or sends through, the shared
 * connector, so results follow whatever device info and packet stream the connector currently has.
 */
internal class ProtoNotificationAbility(
    private val connector: PbConnector
) : WKNotificationAbility {

    /**
     * Read fresh from the device info manager on each access rather than cached here, so it
     * reflects the latest value that manager holds.
     */
    override val telephonyConfig: Boolean
        get() = connector.deviceInfoManager.telephonyEnabled

    /**
     * notifyImmediately is passed straight through; whether the current value is emitted on
     * subscribe is decided by the device info manager.
     */
    override fun observeTelephonyConfig(notifyImmediately: Boolean): Observable<Boolean> {
        return connector.deviceInfoManager.observeTelephonyEnabled(notifyImmediately)
    }

    /**
     * The returned Completable comes from the device info manager, which does the sending; this
     * class adds no retry or local state change.
     */
    override fun setTelephonyConfig(enabled: Boolean): Completable {
        return connector.deviceInfoManager.sendTelephonyEnabled(enabled)
    }

    /**
     * Same check as getSupportedType, returned as a Boolean: false when the package is not in the
     * table or its type is not enabled on the device. It reads packageTypes only when called, so
     * packageTypes being declared later does not matter once construction has finished.
     */
    override val compat: WKNotificationAbility.Compat = object : WKNotificationAbility.Compat {
        override fun isSupportAppNotification(packageName: String): Boolean {
            return packageTypes[packageName]?.let {
                isFeatureEnabled(it)
            } ?: false
        }
    }

    /**
     *  null: no support
     *  otherwise: support type
     */
    private fun getSupportedType(packageName: String): Int? {
        // The inner return exits getSupportedType itself, not just the run block. A mapped but
        // disabled type therefore yields null, the same as an unmapped package.
        return packageTypes[packageName]?.run {
            return if (isFeatureEnabled(this)) this else null
        }
    }

    /**
     * The device's notifications value is asked through isPbFlagEnabled whether this numeric type
     * is enabled; the type numbers come from packageTypes.
     */
    private fun isFeatureEnabled(type: Int): Boolean {
        return connector.deviceInfoManager.deviceInfo.notifications.isPbFlagEnabled(type)
    }

    /**
     * Maps every given package name to the same notification type.
     */
    private fun MutableMap<String, Int>.putPairs(type: Int, vararg packageNames: String) {
        // Each name is put separately, so a name already in the map is overwritten by the later
        // call and the last type given wins.
        for (packageName in packageNames) {
            put(packageName, type)
        }
    }

    /**
     * Keys are exact package names; lookups are case-sensitive and do not match prefixes. Several
     * packages can share one type (type 14 has seventeen), but each package has only one type.
     */
    private val packageTypes = HashMap<String, Int>().apply {
        //TEL:1
        putPairs(
            1,
            "com.android.mms",
            "com.samsung.android.messaging",
            "com.google.android.apps.messaging",
            "com.oneplus.mms",
            "com.android.messaging",
            "com.android.mms.service",
            "com.hihonor.mms"
        )
        //QQ:2
        putPairs(
            2,
            "com.tencent.mobileqq",
        )
        //Weixin:3
        putPairs(
            3,
            "com.tencent.mm",
        )
        //Facebook:4
        putPairs(
            4,
            "com.facebook.katana",
            "com.facebook.lite"
        )
        //Twitter:5
        putPairs(
            5,
            "com.twitter.android",
            "com.twitter.android.lite"
        )
        //LinkedIn:6
        putPairs(
            6,
            "com.linkedin.android",
            "com.linkedin.android.lite"
        )
        //Instagram:7
        putPairs(
            7,
            "com.instagram.android",
        )
        // Pinterest:8
        putPairs(
            8,
            "com.pinterest",
        )
        // Whats App:9
        putPairs(
            9,
            "com.whatsapp",
        )
        // Line:10
        putPairs(
            10,
            "jp.naver.line.android",
        )
        //Facebook Messenger:11
        putPairs(
            11,
            "com.facebook.orca",
            "com.facebook.mlite"
        )
        //kakaotalk:12
        putPairs(
            12,
            "com.kakao.talk",
        )
        // Skype:13
        putPairs(
            13,
            "com.skype.raider",
            "com.skype.rover",
            "com.skype.insiders"
        )
        // Telegram:15
        putPairs(
            15,
            "org.telegram.messenger",
        )
        // Viber:16
        putPairs(
            16,
            "com.viber.voip",
        )
        // Google +:17
        putPairs(
            17,
            "com.google.android.calendar",
        )
        // Snapchat:18
        putPairs(
            18,
            "com.snapchat.android",
        )
        // kik:19
        putPairs(
            19,
            "com.bsb.hike",
        )
        //YouTube:20
        putPairs(
            20,
            "com.google.android.youtube",
            "com.google.android.apps.youtube.kids",
        )
        //Apple Music:21
        putPairs(
            21,
            "com.apple.android.music"
        )
        //Zoom:22
        putPairs(
            22,
            "us.zoom.videomeetings",
        )
        //Tiktok:23
        putPairs(
            23,
            "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically"
        )
        //WhatsApp Business:26
        putPairs(
            26,
            "com.whatsapp.w4b",
        )
        //Microsoft Teams:27
        putPairs(
            27,
            "com.microsoft.teams",
        )
        //Google Pay:28
        putPairs(
            28,
            "com.google.android.apps.nbu.paisa.user",
        )
        //Amazon Shopping:29
        putPairs(
            29,
            "com.amazon.mShop.android.shopping",
            "in.amazon.mShop.android.shopping"
        )
        //Zalo:30
        putPairs(
            30,
            "com.zing.zalo"
        )
        //DingDing:31
        putPairs(
            31,
            "com.alibaba.android.rimet"
        )
        //FeiShu:32
        putPairs(
            32,
            "com.ss.android.lark",
            "com.larksuite.suite"
        )
        //Disney+ Hotstar:34
        putPairs(
            34,
            "in.startv.hotstar",
            "in.startv.hotstaronly",
            "in.startv.hotstar.dplus"
        )
        //PhonePe:35
        putPairs(
            35,
            "com.phonepe.app"
        )
        //Zomato:36
        putPairs(
            36,
            "com.application.zomato"
        )
        //News Point:37
        putPairs(
            37,
            "com.nis.app"
        )
        //JioTV:38
        putPairs(
            38,
            "com.jio.jioplay.tv"
        )
        //Uber:39
        putPairs(
            39,
            "com.ubercab"
        )
        //Slack:40
        putPairs(
            40,
            "com.Slack"
        )
        //Spotify:41
        putPairs(
            41,
            "com.spotify.music"
        )
        //Paytm:42
        putPairs(
            42,
            "net.one97.paytm",
            "com.paytm.business",
            "com.paytmmall",
            "com.paytmmoney"
        )
        //Swiggy:43
        putPairs(
            43,
            "in.swiggy.android"
        )
        //Wynk:44
        putPairs(
            44,
            "com.bsbportal.music"
        )
        //Gaana:45
        putPairs(
            45,
            "com.gaana"
        )
        //ShareChat:46
        putPairs(
            46,
            "com.eterno",
            "com.eterno.go"
        )
        //Flipkart:47
        putPairs(
            47,
            "com.flipkart.android"
        )
        //Netflix:48
        putPairs(
            48,
            "com.netflix.mediaclient"
        )
        //Amazon Prime Video:49
        putPairs(
            49,
            "com.amazon.avod.thirdpartyclient",
            "com.amazon.amazonvideo.livingroom"
        )
        //Ola:50
        putPairs(
            50,
            "com.olacabs.customer"
        )
        //BOOK MY SHOW:51
        putPairs(
            51,
            "com.bt.bms"
        )
        //MakeMyTrip:52
        putPairs(
            52,
            "com.makemytrip"

        )
        //FastTrack:53
        putPairs(
            53,
            "com.titan.fastrack.reflex"
        )
        //YTMusic:54
        putPairs(
            54,
            "com.google.android.apps.youtube.music"
        )
        //GoogleDoc:55
        putPairs(
            55,
            "com.google.android.apps.docs"
        )
        //Titan SmartWorld:56
        putPairs(
            56,
            "com.titan.smartworld"
        )
        //Blinkit:57
        putPairs(
            57,
            "com.grofers.customerapp"
        )
        //Myntra:58
        putPairs(
            58,
            "com.myntra.android"
        )
        //Zepto:59
        putPairs(
            59,
            "com.zeptoconsumerapp"
        )
        //AJIO:60
        putPairs(
            60,
            "com.ril.ajio"
        )
        //ahaVideo:61
        putPairs(
            61,
            "ahaflix.tv"
        )
        //cure.fit:62
        putPairs(
            62,
            "fit.cure.android"
        )
        //BigBasket:63
        putPairs(
            63,
            "com.bigbasket.mobileapp"
        )
        //YONO SBI:64
        putPairs(
            64,
            "com.sbi.lotusintouch"
        )
        //JioSaavn:65
        putPairs(
            65,
            "com.jio.media.jiobeats"
        )
        //JioMart:66
        putPairs(
            66,
            "com.jio.myjio"
        )
        //iMobile Pay:67
        putPairs(
            67,
            "com.csam.icici.bank.imobile"
        )
        //Airtel:68
        putPairs(
            68,
            "com.myairtelapp"
        )
        //Rapido:69
        putPairs(
            69,
            "com.rapido.passenger"
        )
        //CricBuzz:70
        putPairs(
            70,
            "com.cricbuzz.android"
        )
        //Instagram Threads:71
        putPairs(
            71,
            "com.instagram.barcelona"
        )
        //FSN Nykaa:72
        putPairs(
            72,
            "com.fsn.nykaa.man"
        )
        //HDFC Bank MobileBanking:73
        putPairs(
            73,
            "com.hdfcbank.android.now"
        )
        //Urban Company:74
        putPairs(
            74,
            "com.urbanclap.urbanclap"
        )

        //Gmail:24
        putPairs(
            24,
            "com.google.android.gm",
            "com.google.android.gm.lite",
        )
        //mailQQ:14
        putPairs(
            14,
            "com.tencent.androidqqmail",
            "com.netease.mail",
            "com.netease.mobimail",
            "com.yahoo.mobile.client.android.mail",
            "com.mailbox.email",
            "com.tohsoft.mail.email.emailclient",
            "ch.protonmail.android",
            "park.outlook.sign.in.clint",
            "park.yahoo.sign.in.app",
            "com.google.android.apps.inbox",
            "me.bluemail.mail",
            "net.daum.android.solmail",
            "com.my.mail",
            "ru.mail.mailapp",
            "com.appple.app.email",
            "com.android.email",
        )

        // Adds one more package to type 14, with the same effect as listing it in the putPairs
        // call above.
        put("com.huawei.email", 14)
        //Outlook:25
        putPairs(
            25,
            "com.microsoft.office.outlook",
        )
    }

    /**
     * Only incoming packets whose cmd and key match the hangup pair pass the filter. Each of those
     * is decoded into a WKTelephonyHangup; all other packets are ignored by this stream.
     */
    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return connector.packetObservable
            .filter(HangupPacketFilter)
            .map(HangupRequestMapper)
    }

    /**
     * A stateless singleton, so the same predicate instance serves every subscription.
     */
    private object HangupPacketFilter : Predicate<ProtocolPacket> {
        override fun test(t: ProtocolPacket): Boolean {
            return t.isHangupPacket
        }
    }

    /**
     * Stateless like the filter. It turns the packet's payload into the public hangup model.
     */
    private object HangupRequestMapper : Function<ProtocolPacket, WKTelephonyHangup> {
        override fun apply(t: ProtocolPacket): WKTelephonyHangup {
            // Expects the packet data to be an encoded _HangupRequest. endCall is compared with 1,
            // so any other value, including 0, gives endCallSupported false, while sendSms is
            // passed through as it is.
            val request = _HangupRequest.parseFrom(t.data)
            return WKTelephonyHangup(
                phoneNumber = request.phone,
                endCallSupported = request.endCall == 1,
                sendMsgSupported = request.sendSms
            )
        }
    }

    /**
     * The two results are encoded with the same mapping and sent together in one _HangupResponse
     * packet.
     */
    override fun replayTelephonyHangup(
        endCall: WKNotificationAbility.ReplayResult,
        sendSms: WKNotificationAbility.ReplayResult,
    ): Completable {
        // SUCCESS maps to 0, FAIL_NO_PERMISSION to 1 and FAIL_UNKNOWN to 0x7f. The when covers
        // every enum value, so adding a ReplayResult value requires updating both mappings.
        val endCallCode = when (endCall) {
            WKNotificationAbility.ReplayResult.SUCCESS -> 0
            WKNotificationAbility.ReplayResult.FAIL_NO_PERMISSION -> 1
            WKNotificationAbility.ReplayResult.FAIL_UNKNOWN -> 0x7f
        }
        // Same code table as endCallCode, applied to the SMS result.
        val sendSmsCode = when (sendSms) {
            WKNotificationAbility.ReplayResult.SUCCESS -> 0
            WKNotificationAbility.ReplayResult.FAIL_NO_PERMISSION -> 1
            WKNotificationAbility.ReplayResult.FAIL_UNKNOWN -> 0x7f
        }
        // Completes or fails as sendPacketOperation does; nothing is sent until the Completable is
        // subscribed.
        return connector.sendPacketOperation(
            ProtocolPacket(
                4,
                4,
                _HangupResponse.newBuilder().setEndCall(endCallCode).setSendSms(sendSmsCode).build().toByteArray()
            )
        )
    }

    /**
     * Unknown or device-disabled packages are still sent, with type 0 instead of being rejected.
     */
    override fun sendAppNotification(
        packageName: String,
        title: String?,
        message: String?,
        content: String?
    ): Completable {
        // 0 is the type used when getSupportedType returns null, meaning the package is not in the
        // table or its type is not enabled.
        val type = getSupportedType(packageName) ?: 0
        val noticeBuilder = _AppNotice.newBuilder().setType(type)
        // The title-and-message pair is used only when both are non-empty. Otherwise content, if
        // present, becomes the title. Example: title "Hi", message null, content "Call me" sends
        // title "Call me" and sets no content field.
        if (title.isNullOrEmpty() || message.isNullOrEmpty()) {
            // Reached when title or message is missing and content is also empty. Whichever of
            // title or message exists is still sent, and orEmpty turns a null into an empty
            // string. Example: title "Hi" and message null send title "Hi" with empty content.
            if (content.isNullOrEmpty()) {
                //fallback
                noticeBuilder.setTitle(title.substringMaxBytes(100)?.trimEnd().orEmpty())
                noticeBuilder.setContent(message.substringMaxBytes(800)?.trimEnd().orEmpty())
            } else {
                // Content is cut with the same 100 limit as a title, and the content field is left
                // unset in this branch.
                noticeBuilder.setTitle(content.substringMaxBytes(100)?.trimEnd())
            }
        } else {
            // Title and message are cut to the 100 and 800 limits through substringMaxBytes, then
            // trimEnd removes any trailing whitespace the cut leaves.
            noticeBuilder.setTitle(title.substringMaxBytes(100)?.trimEnd())
            noticeBuilder.setContent(message.substringMaxBytes(800)?.trimEnd())
        }
        // Sent as a single packet with no chunking, so the size limits above are what bound the
        // payload.
        return connector.sendPacketOperation(
            ProtocolPacket(
                4,
                1,
                noticeBuilder.build().toByteArray()
            )
        )
    }

    /**
     * The caller's type is folded into four values before sending, and phone and name are cut with
     * a limit of 31.
     */
    override fun sendTelephonyNotification(
        type: Int,
        phoneNumber: String,
        name: String?
    ): Completable {
        // 1 and 2 pass through unchanged, 25 becomes 4, and every other value becomes 3. Example:
        // type 7 is sent as 3.
        val calePhoneType = when (type) {
            1 -> 1
            2 -> 2
            25 -> 4
            else -> 3
        }
        // A null name becomes an empty string through orEmpty, so the name field is always set.
        // The phone number is passed to substringMaxBytes without that fallback.
        return connector.sendPacketOperation(
            ProtocolPacket(
                4,
                2,
                _TelephonyNotice.newBuilder()
                    .setType(calePhoneType)
                    .setPhone(phoneNumber.substringMaxBytes(31))
                    .setName(name.substringMaxBytes(31).orEmpty())
                    .build().toByteArray()
            )
        )
    }

}
