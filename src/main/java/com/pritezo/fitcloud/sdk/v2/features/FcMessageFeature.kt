package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/** The messages of the watch and the phone's answers to them. */
interface FcMessageFeature {

    /** The messages the watch sends from now on. */
    fun observerMessage(): Observable<FcMessageInfo>

    /** Makes the watch ring. */
    fun findDevice(): Completable

    fun stopFindDevice(): Completable

    /** Tells the watch the phone rings as it asked. */
    fun replayFindPhone(): Completable

    /** Tells the watch the phone was found. */
    fun stopFindPhone(): Completable

    /** Opens the camera control on the watch; [isUser] when the user opened the camera. */
    fun setCameraStatus(isUser: Boolean): Completable

    /** Tells the watch whether the text after a declined call was sent. */
    fun replayHangUpSms(success: Boolean): Completable

    /** Shows a notification of [type] on the watch. */
    fun sendNotification(type: Int, title: String?, content: String?): Completable
}

/**
 * The messages come from the connector; the answers are 2/61 (ringing for the watch), 2/125 (phone
 * found), 2/0x3E (make the watch ring: 1 start, 0 stop), 7/2 (camera, 1 opened by the user),
 * 4/0x21 (text after a declined call, 1 sent) and the notification of [NotificationFeature].
 */
class FcMessageFeatureImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) : FcMessageFeature {

    override fun observerMessage(): Observable<FcMessageInfo> = connector.observeMessages()

    override fun findDevice(): Completable = send(2, 0x3E, byteArrayOf(1))

    override fun stopFindDevice(): Completable = send(2, 0x3E, byteArrayOf(0))

    override fun replayFindPhone(): Completable = send(2, 61, null)

    override fun stopFindPhone(): Completable = send(2, 125, null)

    override fun setCameraStatus(isUser: Boolean): Completable = send(7, 2, byteArrayOf(if (isUser) 1 else 0))

    override fun replayHangUpSms(success: Boolean): Completable = send(4, 0x21, byteArrayOf(if (success) 1 else 0))

    override fun sendNotification(type: Int, title: String?, content: String?): Completable {
        return Completable.defer {
            val isDefaultStart = configFeature.featureConfig.isSupportFeature(FcDeviceInfo.Feature.NEW_NOTIFICATION_PROTOCOL)
            connector.sendNoResponse(NotificationFeature.buildPacket(type, title, content, isDefaultStart))
        }
    }

    private fun send(group: Byte, key: Byte, data: ByteArray?): Completable = connector.sendNoResponse(FcProtocolPacket(group, key, data))
}

/** Builds the notification packets of the watch. */
object NotificationFeature {

    const val TITLE_MAX_BYTES = 32
    const val TEXT_MAX_BYTES = 250

    /**
     * 4/0x03: the notification type, 1 when the watch shows it from the start of the text
     * ([isDefaultStart]) else 0, the title (length and at most 32 UTF-8 bytes) and the text
     * (length in 2 bytes and at most 250 bytes).
     */
    fun buildPacket(type: Int, title: String?, text: String?, isDefaultStart: Boolean): FcProtocolPacket {
        val titleBytes = com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder.encodeText(title, TITLE_MAX_BYTES)
        val textBytes = com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder.encodeText(text, TEXT_MAX_BYTES)
        val data = byteArrayOf(type.toByte(), if (isDefaultStart) 1 else 0, titleBytes.size.toByte()) +
            titleBytes + byteArrayOf((textBytes.size shr 8).toByte(), textBytes.size.toByte()) + textBytes
        return FcProtocolPacket(4, 3, data)
    }
}
