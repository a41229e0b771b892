// Stand-in for the galvozo device manager's request classes (vendor SDK, not served): each builds
// its payload from its arguments, as the tree's DeviceCoprocessorRequest and
// DeviceStartStreamingRequest do. The command bytes and payload layouts are this stand-in's own.
package com.galvozo.devicemanager.cmd.request

import com.galvozo.devicemanager.cmd.Request

/** A request whose payload is fixed at construction. */
abstract class PlainRequest(command: Int, private val payload: ByteArray = ByteArray(0)) :
    Request(command.toByte()) {
    override fun getPayload(): ByteArray = payload.copyOf()
}

/** Asks for device information entries; the answer's result maps each info type to its value. */
class DeviceInfoRequest(infoType: Byte) : Request(COMMAND) {
    private val types = linkedSetOf(infoType)

    fun requireInfo(infoType: Byte): DeviceInfoRequest = apply { types += infoType }

    override fun getPayload(): ByteArray = types.toByteArray()

    override fun parseResponse(payload: ByteArray): Any {
        val values = LinkedHashMap<Byte, ByteArray>()
        var i = 0
        while (i + 2 <= payload.size && i + 2 + (payload[i + 1].toInt() and 0xFF) <= payload.size) {
            val length = payload[i + 1].toInt() and 0xFF
            values[payload[i]] = payload.copyOfRange(i + 2, i + 2 + length)
            i += 2 + length
        }
        return values
    }

    companion object {
        const val COMMAND: Byte = 0x10

        const val INFO_POWER: Byte = 0x01
        const val INFO_FIRMWARE_VERSION: Byte = 0x02
        const val INFO_NAME: Byte = 0x03
        const val INFO_MAC_ADDRESS: Byte = 0x04
        const val INFO_EQ_SETTING: Byte = 0x05
        const val INFO_KEY_SETTINGS: Byte = 0x06
        const val INFO_VOLUME: Byte = 0x07
        const val INFO_PLAY_STATE: Byte = 0x08
        const val INFO_WORK_MODE: Byte = 0x09
        const val INFO_IN_EAR_STATUS: Byte = 0x0A
        const val INFO_LANGUAGE: Byte = 0x0B
        const val INFO_AUTO_ANSWER: Byte = 0x0C
        const val INFO_ANC_MODE: Byte = 0x0D
        const val INFO_IS_TWS: Byte = 0x0E
        const val INFO_TWS_CONNECTED: Byte = 0x0F
        const val INFO_LED_SWITCH: Byte = 0x10
        const val INFO_FW_CHECKSUM: Byte = 0x11
        const val INFO_ANC_GAIN: Byte = 0x12
        const val INFO_TRANSPARENCY_GAIN: Byte = 0x13
        const val INFO_ANC_GAIN_NUM: Byte = 0x14
        const val INFO_TRANSPARENCY_GAIN_NUM: Byte = 0x15
        const val INFO_REMOTE_EQ_SETTINGS: Byte = 0x16
        const val INFO_LEFT_IS_MAIN_SIDE: Byte = 0x17
        const val INFO_PRODUCT_COLOR: Byte = 0x18
        const val INFO_SPATIAL_AUDIO_MODE: Byte = 0x19
        const val INFO_MULTIPOINT_STATUS: Byte = 0x1A
        const val INFO_MULTIPOINT_INFO: Byte = 0x1B
        const val INFO_VOICE_RECOGNITION_STATUS: Byte = 0x1C
        const val INFO_ANC_FADE_STATUS: Byte = 0x1D
        const val INFO_BASS_ENGINE_STATUS: Byte = 0x1E
        const val INFO_BASS_ENGINE_VALUE: Byte = 0x1F
        const val INFO_BASS_ENGINE_RANGE: Byte = 0x20
        const val INFO_ANTI_WIND_NOISE: Byte = 0x21
        const val INFO_LE_AUDIO_BIS: Byte = 0x22
        const val INFO_CAPACITIES: Byte = 0x23
        const val INFO_MAX_PACKET_SIZE: Byte = 0x24

        /** The entries read after each connect: the earphone's, and for glasses (type 0) every glasses entry too. */
        @JvmStatic
        fun defaultInfoRequest(deviceType: Int): DeviceInfoRequest {
            val request = DeviceInfoRequest(INFO_POWER)
            for (type in INFO_FIRMWARE_VERSION..INFO_CAPACITIES) request.requireInfo(type.toByte())
            if (deviceType != 1) {
                for (type in 0x80..0xA5) request.requireInfo(type.toByte())
            }
            return request
        }
    }
}

open class EqRequest(payload: ByteArray) : PlainRequest(0x20, payload) {
    /** A preset: the mode, then one gain byte per band. */
    class PresetEqRequest(mode: Byte, gains: ByteArray) : EqRequest(byteArrayOf(mode) + gains)
}

class MusicControlRequest(action: Byte, value: Byte? = null) :
    PlainRequest(0x21, if (value == null) byteArrayOf(action) else byteArrayOf(action, value))

class KeyRequest(keyType: Byte, keyFunction: Byte) : PlainRequest(0x22, byteArrayOf(keyType, keyFunction))
class AutoShutdownRequest(minutes: Byte) : PlainRequest(0x23, byteArrayOf(minutes))
class FactoryResetRequest : PlainRequest(0x24)
class WorkModeRequest(mode: Byte) : PlainRequest(0x25, byteArrayOf(mode))
class InEarDetectRequest(enabled: Boolean) : PlainRequest(0x26, byteArrayOf(if (enabled) 1 else 0))
class LanguageRequest(language: Byte) : PlainRequest(0x27, byteArrayOf(language))
class FinderRequest(mode: Byte) : PlainRequest(0x28, byteArrayOf(mode))

class AncRequest private constructor(payload: ByteArray) : PlainRequest(0x29, payload) {
    companion object {
        @JvmStatic
        fun modeRequest(mode: Byte): AncRequest = AncRequest(byteArrayOf(0, mode))
    }
}

class DebugRequest(type: Byte, item: Byte) : PlainRequest(0x2F, byteArrayOf(type, item))
class SpeechRecognitionModeRequest(mode: Byte) : PlainRequest(0x30, byteArrayOf(mode))
class RetryAuthRequest(mode: Byte) : PlainRequest(0x31, byteArrayOf(mode))
class AIChatStateRequest(state: Byte) : PlainRequest(0x32, byteArrayOf(state))
class AIRecordStateRequest(type: Byte, state: Byte) : PlainRequest(0x33, byteArrayOf(type, state))
class CameraRequest(mode: Byte) : PlainRequest(0x34, byteArrayOf(mode))
class BindSKRequest(platform: Byte, token: ByteArray) : PlainRequest(0x35, byteArrayOf(platform) + token)
class ReBindSKRequest(platform: Byte, token: ByteArray) : PlainRequest(0x36, byteArrayOf(platform) + token)
class UnBindSKRequest(platform: Byte, token: ByteArray) : PlainRequest(0x37, byteArrayOf(platform) + token)
class AppSendInfraredCodeRequest(code: ByteArray) : PlainRequest(0x38, code)
class InfraredCodeStudyRequest(mode: Byte) : PlainRequest(0x39, byteArrayOf(mode))
class AppSendRecordRequest(state: Byte) : PlainRequest(0x3A, byteArrayOf(state))
class WeChatPayCertificationRequest(data: ByteArray) : PlainRequest(0x3B, data)

/** Sets one glasses configuration item: the item byte, then its value. */
class GlassConfigRequest(item: Byte, value: ByteArray) : PlainRequest(0xC0, byteArrayOf(item) + value)
class GlassControlRequest(item: Byte, value: ByteArray) : PlainRequest(0xC1, byteArrayOf(item) + value)
class GlassWordRequest(type: Byte, data: ByteArray) : PlainRequest(0xC2, byteArrayOf(type) + data)
class GlassTranslateRequest(mode: Byte) : PlainRequest(0xC3, byteArrayOf(mode))
class GlassCameraTurnOnRequest(mode: Byte) : PlainRequest(0xC4, byteArrayOf(mode))
class GlassCameraCloseRequest : PlainRequest(0xC5)
class GlassCameraCoprocessorVersionRequest : PlainRequest(0xC6)
class GlassStartRecordVideoRequest : PlainRequest(0xC7)
class GlassStartRecordAudioRequest : PlainRequest(0xC8)

/** Mode, then the SSID and the password each after its length, then the channel. */
class GlassWifiConfigRequest(mode: Byte, ssid: String, password: String, channel: Int) : PlainRequest(
    0xC9,
    ssid.toByteArray().let { s ->
        password.toByteArray().let { p ->
            byteArrayOf(mode, s.size.toByte()) + s + byteArrayOf(p.size.toByte()) + p + byteArrayOf(channel.toByte())
        }
    }
)

class GlassFileManageRequest : PlainRequest(0xCA)
class GlassStorageInfoRequest : PlainRequest(0xCB)
class GlassFormatStorageSpaceRequest : PlainRequest(0xCC)
class GlassMediaFileCountRequest : PlainRequest(0xCD)
class GlassStartOtaRequest(url: String) : PlainRequest(0xCE, url.toByteArray())
class GlassWorkStateRequest : PlainRequest(0xCF)

/** The phone's time: seconds since 1970 (four bytes, little-endian) and the zone offset in minutes. */
class GlassSetTimeRequest : Request(0xD0.toByte()) {
    override fun getPayload(): ByteArray {
        val seconds = System.currentTimeMillis() / 1000
        val offset = java.util.TimeZone.getDefault().getOffset(seconds * 1000) / 60_000
        return ByteArray(4) { (seconds shr (8 * it)).toByte() } + byteArrayOf(offset.toByte(), (offset shr 8).toByte())
    }
}

/** A file's name, or no name for every media file. */
class DeleteFileRequest(fileName: String?) : PlainRequest(0xD1, fileName?.toByteArray() ?: ByteArray(0))
