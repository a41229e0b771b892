package com.pritezo.fitcloud.sdk.v2.ota

/**
 * What the device answered to an OTA (or log) transfer step, with the code it uses; the
 * OTA_UPGRADE_* values are the states of a transfer on the phone's side.
 */
enum class FcACKTypeInfo(val value: Byte) {
    OTA_ACK_OK(0),
    OTA_ACK_PACKAGE_RESEND(1),
    OTA_ACK_FILE_SIZE_ERROR(2),
    OTA_ACK_FILE_ITEM_ERROR(3),
    OTA_ACK_TIMEOUT_ERROR(4),
    OTA_ACK_OTHER_ERROR(5),
    OTA_UPGRADE_NONE(0x10),
    OTA_UPGRADE_ING(0x11),
    OTA_UPGRADE_SUCCESS(0x12),
    OTA_UPGRADE_CANCEL(0x13),
    OTA_UNKNOWN(-1);

    companion object {
        fun fromInt(value: Int): FcACKTypeInfo = entries.firstOrNull { it.value.toInt() == value } ?: OTA_UNKNOWN

        fun fromInt(value: Byte): FcACKTypeInfo = fromInt(value.toInt())
    }
}

/** The state of a transfer and, while it runs, how far it got in percent. */
data class FcResultData(val ackType: FcACKTypeInfo, var progress: Int = 0)

/** The device answered an OTA step with [ackType]. */
class FcOtaAckException(val ackType: FcACKTypeInfo) : Exception("OTA ack:$ackType")
