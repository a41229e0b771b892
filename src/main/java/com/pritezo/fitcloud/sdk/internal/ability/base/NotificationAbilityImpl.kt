/*
 * Checks whether the watch supports a given notification type and turns app and phone-call
 * notifications into protocol packets sent over the connector without waiting for a reply. Support
 * comes from the protocol flag bytes when the device reported any, and otherwise from the feature
 * configuration. App notifications have their name, title and text merged into at most two fields,
 * in a layout that depends on the device. Packets are built on the computation scheduler inside
 * Single.fromCallable, so the feature flags are read at subscribe time. A phone-call notification
 * of type 1 also publishes a camera-exit message once it has been sent.
 */
package com.pritezo.fitcloud.sdk.internal.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcNotificationAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.features.NotificationFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class NotificationAbilityImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) :
    FcNotificationAbility {
    /**
     * A null or empty flag list falls back to the feature configuration; otherwise each group of
     * 32 types takes 4 bytes, and the flag list must hold the whole group that contains this type.
     */
    override fun isSupportNotification(type: Int): Boolean {
        return configFeature.protocol.flags?.let { flags ->
            if (flags.isEmpty()) {
                configFeature.featureConfig.isSupportNotification(type)
            } else {
                var requiredLength = (type / 32 + 1) * 4
                if (type == 9) {
                    Timber.tag("CKKCKCKKCKCK").i(
                        "flags.size === ${flags.size}"
                    )
                    Timber.tag("CKKCKCKKCKCK").i(
                        "requiredLength=== ${requiredLength}"
                    )
                }
                // A device that sent too few flag bytes to cover this type is reported as
                // unsupported instead of reading past the end of the list.
                if (flags.size < requiredLength) {
                    return@let false
                }
                // The pre-decrement passes the last byte of the type's group, so type 9 reads bit
                // 1 of flags[2], and type 35 reads bit 3 of flags[7].
                isBitSet(flags, --requiredLength, type % 32)
            }
        } ?: configFeature.featureConfig.isSupportNotification(type)
    }

    override fun sendAppNotification(
        type: Int,
        appName: String?,
        title: String?,
        text: String?,
    ): Completable {
        val titleStr: String?
        val textStr: String?
        if (type == 4 || configFeature.featureConfig.isSupportFeature(FcDeviceInfo.Feature.APP_NOTIFICATION_TITLE)) {
            titleStr = appName
            textStr = if (!appName.isNullOrEmpty()) {
                // With an app name, the body is the title if there is one and the text if not;
                // with no app name, text is preferred over title.
                if (title.isNullOrEmpty()) text else title
            } else if (!text.isNullOrEmpty()) {
                text
            } else {
                title
            }
        } else {
            titleStr = null
            // For example, appName "Mail" with title "Hi" gives "Mail:Hi", and the text argument
            // is then dropped.
            textStr = if (!appName.isNullOrEmpty() && !title.isNullOrEmpty()) {
                "$appName:$title"
            } else if (!text.isNullOrEmpty()) {
                text
            } else if (!appName.isNullOrEmpty()) {
                appName
            } else if (!title.isNullOrEmpty()) {
                title
            } else {
                null
            }
        }
        // When both fields are null or empty, nothing is sent and the Completable completes at
        // once.
        return if (titleStr.isNullOrEmpty() && textStr.isNullOrEmpty()) {
            Completable.complete()
        } else
            Single.fromCallable {
                buildAppNotificationPacket(type, titleStr, textStr)
            }
                .subscribeOn(Schedulers.computation())
                .flatMapCompletable { sendNoResponse(connector,it) }
    }

    override fun sendTelephonyNotification(
        type: Int,
        phoneNumber: String,
        name: String?,
    ): Completable {
        // The message is published in doOnComplete, so it appears only after the write succeeds
        // and never on error.
        return Single.fromCallable { buildTelephonyPacket(type, name, phoneNumber) }
            .subscribeOn(Schedulers.computation())
            .flatMapCompletable { sendNoResponse(connector,it) }
            .doOnComplete { publishMessageInfo(type) }
    }

    private fun buildAppNotificationPacket(
        type: Int,
        title: String?,
        text: String?,
    ): FcProtocolPacket {
        // The same NEW_NOTIFICATION_PROTOCOL flag decides the packet layout for both app and
        // phone-call packets.
        val isDefaultStart = configFeature.featureConfig.isSupportFeature(FcDeviceInfo.Feature.NEW_NOTIFICATION_PROTOCOL)
        return NotificationFeature.buildPacket(type, title, text, isDefaultStart)
    }

    private fun buildTelephonyPacket(
        type: Int,
        name: String?,
        phoneNumber: String,
    ): FcProtocolPacket {
        val isDefaultStart = configFeature.featureConfig.isSupportFeature(FcDeviceInfo.Feature.NEW_NOTIFICATION_PROTOCOL)
        val needSendNumber = configFeature.featureConfig.isSupportFeature(FcDeviceInfo.Feature.TELEPHONY_NOTIFICATION_NUMBER)
        // The caller's name is shown when known; otherwise the number itself becomes the title.
        val titleValue = if (name.isNullOrEmpty()) {
            phoneNumber
        } else {
            name
        }
        // The number is also sent as the text field only when the device supports
        // TELEPHONY_NOTIFICATION_NUMBER.
        return NotificationFeature.buildPacket(
            type,
            titleValue,
            if (needSendNumber) phoneNumber else null,
            isDefaultStart
        )
    }

    private fun publishMessageInfo(type: Int) {
        // Every type other than 1 publishes nothing.
        if (type == 1) {
            connector.messageSubject.onNext(FcMessageInfo(FcMessageType.CAMERA_EXIT))
        }
    }
    /**
     * index is the last byte of a 4-byte group and bits count upward from it toward the group's
     * start: bitIndex 9 gives byteIndex index-1 and mask 0x02. The byte is masked with 0xFF so
     * that bit 7 does not show up as a negative value.
     */
    fun isBitSet(flags: List<Byte>, index: Int, bitIndex: Int): Boolean {
        val byteIndex = index - bitIndex / 8
        val b = flags[byteIndex]
        val flag = 1 shl bitIndex % 8
        val result = (b.toInt() and 0xFF) and flag
        return result > 0
    }
}
