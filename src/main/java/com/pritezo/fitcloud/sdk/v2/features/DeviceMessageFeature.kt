package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcHeartRateData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportRealTimeStatus
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcSendSms
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheral
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcYogaAudioInfo
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.utils.ByteUtils
import com.pritezo.fitcloud.sdk.v2.utils.HttpClientUtil
import com.pritezo.fitcloud.sdk.v2.utils.OnRequestCallBack
import com.pritezo.wearkit.base.utils.BytesUtil
import org.json.JSONObject
import timber.log.Timber
import java.util.GregorianCalendar

internal class DeviceMessageFeature(private val connector: FcConnectorImpl, private val configFeature: ConfigFeature) {

    private val calendarLazy = lazy(LazyThreadSafetyMode.NONE) { GregorianCalendar() }

    private val calendar
        get() = calendarLazy.value

    private val audioManager = connector.application.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager

    private val volumeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != null) {
                // Only music-stream changes are forwarded. A broadcast without the stream extra is
                // treated as music and forwarded too.
                val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                if (streamType == AudioManager.STREAM_MUSIC) {
                    sendVolume()
                }
            }
        }
    }

    init {
        // The receiver stays registered until unregisterVolumeReceiver is called.
        connector.application.registerReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
    }

    /**
     * Layout is [number length][number][message length][message], with trailing bytes ignored. For
     * example 03 '1' '2' '3' 02 'h' 'i' is 7 bytes and gives number "123" and message "hi". A
     * zero-length number or message gives null.
     */
    private fun parseSendSms(bytes: ByteArray?): FcSendSms? {
        if (bytes == null || bytes.size < 2) {
            return null
        }
        val numberSize = 0xFF and bytes[0].toInt()
        if (numberSize == 0) {
            return null
        }
        // This size check also guarantees that the message length byte at index 1 + numberSize
        // exists before it is read.
        if (bytes.size < (2 + numberSize)) {
            return null
        }
        val number = String(bytes, 1, numberSize)

        val messageSize = 0xFF and bytes[1 + numberSize].toInt()
        if (messageSize == 0) {
            return null
        }
        if (bytes.size < (2 + numberSize + messageSize)) {
            return null
        }
        val message = String(bytes, 2 + numberSize, messageSize)

        return FcSendSms(number, message)
    }

    fun parseMessage(packet: FcProtocolPacket): FcMessageInfo? {
        // Ids are signed bytes widened to Int, so key bytes 0x80..0xFF match the negative labels.
        // For example -110 is 0x92.
        val cmdId = packet.cmdId.toInt()
        val keyId = packet.keyId.toInt()
        when (cmdId) {
            2 -> when (keyId) {
                60 -> return FcMessageInfo(1)
                81 -> return FcMessageInfo(41)
                109 -> return FcMessageInfo(42)
                110 -> return FcMessageInfo(43)
                120 -> return FcMessageInfo(36)
                124 -> return FcMessageInfo(2)
                -121 -> return FcMessageInfo(61)
                -110 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        when (0xFF and data[0].toInt()) {
                            1 -> return FcMessageInfo(51)
                            2 -> return FcMessageInfo(52)
                            // Value 3 only answers the device with the current volume and yields
                            // no message.
                            3 -> sendVolume()
                        }
                    }
                }
                -107 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        val text: String? = try {
                            // A length byte larger than the remaining bytes makes the String
                            // constructor throw. The exception is caught here and the packet
                            // yields no message.
                            val length = data[0].toInt() and 0xFF
                            String(data, 1, length, Charsets.UTF_8)
                        } catch (e: Exception) {
                            Timber.w(e)
                            null
                        }
                        if (!text.isNullOrEmpty()) {
                            return FcMessageInfo(12, text)
                        }
                    }
                }
                -124 -> {
                    val data = packet.keyData
                    // checkBluetoothAddress accepts only upper-case "XX:XX:XX:XX:XX:XX", so the
                    // hex form must produce that exact shape to be reported.
                    if (data != null && data.size == 6) {
                        // Hex bytes separated by spaces become a colon separated MAC address
                        val address = BytesUtil.bytes2HexStr(data).replace(" ", ":")
                        if (BluetoothAdapter.checkBluetoothAddress(address)) {
                            return FcMessageInfo(10001, address)
                        }
                    }
                }
                -100 -> return FcMessageInfo(71)
                -86 -> return FcMessageInfo(81)
                -79 -> return FcMessageInfo(82)
                -84 -> {
                    val data = packet.keyData
                    // A missing payload reports 0 instead of dropping the message.
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(10005, value)
                }
                -66 -> {
                    return parseSendSms(packet.keyData)?.let {
                        FcMessageInfo(13, it)
                    }
                }
                -63 -> {
                    val data = packet.keyData
                    // Only a first byte of 1 produces a message. Other values return null.
                    if (data != null && data.isNotEmpty() && (data[0].toInt() and 0xFF) == 1) {
                        return FcMessageInfo(10006)
                    }
                }
                -54 -> return parseDeviceStatus(packet.keyData)
                -47 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // Any first byte other than 1 or 2 maps to 102.
                        return when (data[0].toInt() and 0xFF) {
                            1 -> FcMessageInfo(101)
                            2 -> FcMessageInfo(100)
                            else -> FcMessageInfo(102)
                        }
                    }
                }
                -27 -> {
                    // This handler only pushes the permission state to the device and yields no
                    // message.
                    connector.settingsFeature.sendPermissionStatusChanged().onErrorComplete().subscribe()
                }
                -28 -> {
                    val data = packet.keyData
                    // Layout is [type][length][payload], and only type 1 is reported. For example
                    // 01 02 AA BB gives payload AA BB. Trailing bytes beyond the length are
                    // ignored.
                    if (data != null && data.size >= 2) {
                        val type = data[0].toInt() and 0xFF
                        val length = data[1].toInt() and 0xFF
                        if (data.size >= 2 + length) {
                            val payload = ByteUtils.subBytes(data, 2, length)
                            if (type == 1) {
                                return FcMessageInfo(111, payload)
                            }
                        }
                    }
                }
                -45 -> return FcMessageInfo(103)
                -44 -> return FcMessageInfo(104)
            }
            4 -> when (keyId) {
                32 -> return FcMessageInfo(11)
                70 -> return FcMessageInfo(14)
            }
            7 -> when (keyId) {
                1 -> return FcMessageInfo(21)
                4 -> return FcMessageInfo(22)
                5 -> return FcMessageInfo(23)
                3 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        when (data[0].toInt() and 0xFF) {
                            // Values 0, 1 and 2 all map to the same message. Values above 6 give
                            // null.
                            0, 1, 2 -> return FcMessageInfo(31)
                            3 -> return FcMessageInfo(32)
                            4 -> return FcMessageInfo(33)
                            5 -> return FcMessageInfo(34)
                            6 -> return FcMessageInfo(35)
                        }
                    }
                }
                8 -> {
                    val data = packet.keyData
                    if (data != null && data.size >= 2) {
                        val peripheral = FcPeripheral.BLOOD_GLUCOSE_METER
                        // Both sides are sign-extended the same way, so the comparison holds for
                        // type bytes above 0x7F.
                        if (data[0].toInt() == peripheral.type.toInt()) {
                            return FcMessageInfo(10002, FcPeripheralRequest(peripheral, data[1].toInt() and 0xFF))
                        }
                    }
                }
            }
            5 -> when (keyId) {
                68 -> {
                    val data = packet.keyData
                    if (data != null && data.size >= 11) {
                        val status = data[2].toInt() and 0xFF
                        val time = ProtocolPacketCodec.parseSecondTimestamp(data, 3, calendar)
                        return FcMessageInfo(10003, FcSportRealTimeStatus((time / 1000).toInt(), status))
                    }
                }
                70 -> {
                    val data = packet.keyData
                    // The base record is 13 bytes: a timestamp at offset 0, two 4-byte ints at 4
                    // and 8, and one byte at 12. The extended form adds five 4-byte ints, so 13 +
                    // 5 * 4 = 33.
                    if (data != null && data.size >= 13) {
                        val time = ProtocolPacketCodec.parseSecondTimestamp(data, 0, calendar)
                        val valueAt4 = BytesUtil.bytes2Int(data, 4, 4, true)
                        val valueAt8 = BytesUtil.bytes2Int(data, 8, 4, true)
                        val valueAt12 = data[12].toInt() and 0xFF
                        // The extended fields are only present in longer packets
                        val extended = data.size >= 33
                        val valueAt13 = if (extended) BytesUtil.bytes2Int(data, 13, 4, true) else 0
                        val valueAt17 = if (extended) BytesUtil.bytes2Int(data, 17, 4, true) else 0
                        val valueAt21 = if (extended) BytesUtil.bytes2Int(data, 21, 4, true) else 0
                        val valueAt25 = if (extended) BytesUtil.bytes2Int(data, 25, 4, true) else 0
                        val valueAt29 = if (extended) BytesUtil.bytes2Int(data, 29, 4, true) else 0
                        // The constructor takes the byte at 12 before the int at 8, so this
                        // argument order is deliberate. The values at 17 and 29 are hundredths, so
                        // 1234 becomes 12.34. Short packets report every extended field as 0.
                        return FcMessageInfo(
                            10004,
                            FcSportRealTimeData(
                                (time / 1000).toInt(),
                                valueAt4,
                                valueAt12,
                                valueAt8,
                                valueAt13,
                                valueAt17 / 100f,
                                valueAt21,
                                valueAt25,
                                valueAt29 / 100f,
                            )
                        )
                    }
                }
            }
            8 -> when (keyId) {
                1 -> return FcMessageInfo(113)
                4 -> return FcMessageInfo(114)
                7 -> return FcMessageInfo(112)
                13 -> return FcMessageInfo(107, packet.keyData)
                14 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // Any first byte other than 1 maps to 106. An empty payload gives null.
                        if ((data[0].toInt() and 0xFF) == 1) {
                            return FcMessageInfo(105)
                        }
                        return FcMessageInfo(106)
                    }
                }
                43 -> {
                    Timber.tag("newSpeechAigcFeature").i("KEY_MSG_SPEECH_AIGC_ASR_RECORD")
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        Timber.tag("newSpeechAigcFeature").i("keyData[0].toInt() == ${data[0].toInt()}")
                        if (data[0].toInt() == 1) {
                            Timber.tag("newSpeechAigcFeature").i("SPEECH_AIGC_ASR_RECORD_START")
                            return FcMessageInfo(118)
                        }
                        return FcMessageInfo(119)
                    }
                }
                45 -> return FcMessageInfo(120, packet.keyData)
                46 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // Zero maps to 121 and any other first byte maps to 122.
                        if (data[0].toInt() == 0) {
                            return FcMessageInfo(121)
                        }
                        return FcMessageInfo(122)
                    }
                }
                48 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty() && data.size >= 3) {
                        // Bytes 1-2 are a big-endian 16-bit value, so 0x01 0x2C gives 300. The
                        // first byte is not masked, so it stays signed.
                        val value = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        return FcMessageInfo(123, data[0].toInt() to value)
                    }
                }
                108 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty() && data.size >= 3) {
                        val value = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        return FcMessageInfo(125, data[0].toInt() to value)
                    }
                }
                36 -> {
                    // A null payload returns at once. In production-test mode the raw payload goes
                    // to the caller instead of fetching a key. Otherwise the key is fetched and
                    // sent back to the device asynchronously, and this call returns null.
                    val data = packet.keyData ?: return null
                    if (data.isNotEmpty()) {
                        if (FcSDK.UPGRADE_PRODUCTION_TEST) {
                            return FcMessageInfo(115, data)
                        }
                        requestGomoreKey(data)
                    }
                }
                38 -> {
                    // The device asks for a time sync. This only triggers it and yields no
                    // message.
                    connector.settingsFeature.setTime()
                }
                39 -> return FcMessageInfo(116, packet.keyData)
                40 -> return FcMessageInfo(117, packet.keyData)
                55 -> return FcMessageInfo(124, packet.keyData)
                54 -> return FcMessageInfo(108)
                69 -> return FcMessageInfo(44)
                87 -> return FcMessageInfo(10007, packet.keyData)
                92 -> return FcMessageInfo(10008, packet.keyData)
                97 -> return FcMessageInfo(10009, packet.keyData)
                100 -> return FcMessageInfo(10010, packet.keyData)
                107 -> return FcMessageInfo(10011, packet.keyData)
                110 -> return FcMessageInfo(10012, ByteTriple.parse(packet.keyData))
                -79 -> return FcMessageInfo(10015)
                -68 -> {
                    // Zero maps to true and one maps to false. Any other or missing value yields
                    // no message.
                    val enable = packet.keyData?.getOrNull(0)?.toInt()?.and(0xFF)
                    when (enable) {
                        0 -> return FcMessageInfo(10016, true)
                        1 -> return FcMessageInfo(10016, false)
                    }
                }
                114 -> return FcMessageInfo(126)
                121 -> return FcMessageInfo(129)
                116 -> return FcMessageInfo(127)
                119 -> {
                    val data = packet.keyData
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(128, value)
                }
                -127 -> {
                    val data = packet.keyData
                    // The payload must be exactly 5 bytes. The second field is the big-endian pair
                    // at bytes 1-2.
                    if (data != null && data.size == 5) {
                        val first = data[0].toInt() and 0xFF
                        val second = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        val third = data[3].toInt() and 0xFF
                        val fourth = data[4].toInt() and 0xFF
                        return FcMessageInfo(130, FcYogaAudioInfo(first, second, third, fourth))
                    }
                }
                120 -> {
                    val data = packet.keyData
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(131, value)
                }
            }
        }
        // Unknown ids, malformed payloads and side-effect-only keys all end here as null.
        return null
    }

    private fun sendVolume() {
        // Nothing is sent when the device reports this feature unsupported. The max and current
        // volume each go as one byte, in that order.
        if (isUnSupportFeature(configFeature.deviceInfo, 572)) return

        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        connector.sendNoResponse(
            FcProtocolPacket(8.toByte(), 77.toByte(), byteArrayOf(max.toByte(), current.toByte()))
        ).onErrorComplete().subscribe()
    }

    /**
     * This must pair with the registration in init. Android throws IllegalArgumentException when
     * the receiver is not currently registered, so a second call fails.
     */
    fun unregisterVolumeReceiver() {
        connector.application.unregisterReceiver(volumeReceiver)
    }

    /**
     * The payload is [id length][device id][optional region byte]. Every failure path answers the
     * device with status 2 and an empty key, so the device always gets a reply. Only success sends
     * status 0 with the key.
     */
    private fun requestGomoreKey(type: ByteArray) {
        val lenOfDev = type[0].toInt() and 0xFF
        // The declared id length must fit, so a length of 5 needs at least 6 bytes.
        if (type.size < 1 + lenOfDev) {
            Timber.tag("gomore").w("invalid device id length=$lenOfDev size=${type.size}")
            connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
            return
        }
        val deviceId = String(type.copyOfRange(1, 1 + lenOfDev))
        // A missing region byte counts as region 1. Any unrecognised region also falls to the
        // region 1 credentials below.
        val regionCode = if (type.size > 1 + lenOfDev) type[1 + lenOfDev] else 0x01.toByte()
        // The region code selects the client credentials
        val (clientId, clientSecret) = when (regionCode) {
            0x02.toByte() -> "GOMORE_CLIENT_ID_REGION_2" to "GOMORE_CLIENT_SECRET_REGION_2"
            0x03.toByte() -> "GOMORE_CLIENT_ID_REGION_3" to "GOMORE_CLIENT_SECRET_REGION_3"
            else -> "GOMORE_CLIENT_ID_REGION_1" to "GOMORE_CLIENT_SECRET_REGION_1"
        }
        val body = JSONObject()
            .put("client_id", clientId)
            .put("client_secret", clientSecret)
            .put("device_id", deviceId)
            .toString()
        HttpClientUtil.post("https://saas-api.gomore.club/api/firmware/key/get", body, object : OnRequestCallBack {
            override fun onSuccess(response: String) {
                try {
                    val json = JSONObject(response)
                    // getInt throws when "status" is missing or not numeric, and the catch below
                    // turns that into a failure reply.
                    val status = json.getInt("status")
                    val key = json.optString("key")
                    if (status != 0) {
                        Timber.tag("gomore").w("queryGomoreKey fail status=$status")
                        connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
                        return
                    }
                    // Status 0 with a blank key is still answered as a failure.
                    if (!key.isNullOrBlank()) {
                        Timber.tag("gomore").i("key received")
                        connector.specialFeature().sendGomoreKeyInfo(0, key)
                            .doOnError { Timber.tag("gomore").i(it) }
                            .onErrorComplete()
                            .subscribe()
                        return
                    }
                    connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
                } catch (e: Exception) {
                    Timber.tag("gomore").w(e)
                    connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
                }
            }

            override fun onError(errorMsg: String) {
                Timber.tag("gomore").w("onError errorMsg=$errorMsg")
                connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
            }
        })
    }

    /**
     * The first byte selects the status kind. The battery branches read byte 2 as a flag (1 means
     * true) and bytes 3 and 4 as signed values.
     */
    private fun parseDeviceStatus(data: ByteArray?): FcMessageInfo? {
        if (data == null || data.isEmpty()) return null
        when (data[0].toInt()) {
            1 -> {
                if (data.size >= 5) {
                    return FcMessageInfo(91, FcBatteryStatus(data[2].toInt() == 1, data[3].toInt(), data[4].toInt()))
                }
            }
            2 -> return FcMessageInfo(92)
            3 -> return FcMessageInfo(93)
            4 -> {
                if (data.size >= 7) {
                    // The timestamp starts at offset 2, and the heart-rate value is the unsigned
                    // byte at 6.
                    val time = ProtocolPacketCodec.parseSecondTimestamp(data, 2, GregorianCalendar())
                    val value = data[6].toInt() and 0xFF
                    return FcMessageInfo(94, FcHeartRateData(time, value))
                }
            }
            5 -> return FcMessageInfo(3)
            6 -> {
                if (data.size >= 5) {
                    val type = data[4].toInt() and 0xFF
                    // Bytes 2-3 are a big-endian result, so 0x01 0xF4 gives 500. The pair is
                    // ordered (type, result).
                    val testResult = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                    return FcMessageInfo(96, Pair(type, testResult))
                }
            }
            7 -> return FcMessageInfo(4)
            8 -> return FcMessageInfo(95)
            9 -> {
                if (data.size >= 5) {
                    return FcMessageInfo(97, FcBatteryStatus(data[2].toInt() == 1, data[3].toInt(), data[4].toInt()))
                }
            }
            10 -> {
                if (data.size >= 3) {
                    // Other sub-values are only logged and yield null.
                    when (data[2].toInt() and 0xFF) {
                        0x00 -> return FcMessageInfo(10013)
                        0x01 -> return FcMessageInfo(132)
                        0x02 -> return FcMessageInfo(133)
                        else -> Timber.i("Record file change notified, ignored")
                    }
                }
            }
            11 -> return FcMessageInfo(134)
            12, 13, 14, 15 -> {
                // Kinds 12 to 15 give null when the parser rejects the payload.
                return HeartRateAlarmParser.parse(data)?.let { FcMessageInfo(135, it) }
            }
        }
        return null
    }
}
