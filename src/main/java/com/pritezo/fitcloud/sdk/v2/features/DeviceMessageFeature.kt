/*
 * Turns unsolicited packets from the device into FcMessageInfo events for the app, and answers
 * some of them itself. parseMessage dispatches on the packet's command id and then its key id, and
 * reads each key's payload by hand. It hands the device-status group to parseDeviceStatus and SMS
 * payloads to parseSendSms. Some keys produce no event and instead trigger a side effect: sending
 * the phone volume, setting the time, reporting permission status, or fetching a firmware key over
 * HTTP and sending it back through specialFeature. A volume broadcast receiver is registered when
 * the object is built, and it stays registered until unregisterVolumeReceiver is called.
 */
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
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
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

    /**
     * The calendar is created on first use with no locking, and that one instance is reused by
     * every timestamp parse in parseMessage.
     */
    private val calendarLazy = lazy(LazyThreadSafetyMode.NONE) { GregorianCalendar() }

    private val calendar
        get() = calendarLazy.value

    /**
     * The audio service is resolved once at construction and is later queried for the music
     * stream's max and current volume.
     */
    private val audioManager = connector.application.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager

    /**
     * Pushes the music-stream volume to the device whenever the system reports a volume change.
     */
    private val volumeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != null) {
                // A broadcast without the stream-type extra defaults to STREAM_MUSIC, so it also
                // triggers a send; changes to other streams are ignored.
                val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                if (streamType == AudioManager.STREAM_MUSIC) {
                    sendVolume()
                }
            }
        }
    }

    /**
     * Registered here for the object's whole lifetime; unregisterVolumeReceiver is the only place
     * that removes it.
     */
    init {
        connector.application.registerReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
    }

    /**
     * Reads a layout of [number length][number bytes][message length][message bytes]; for example
     * [3,'1','2','3',2,'h','i'] gives number "123" and message "hi". Null input, a zero length, or
     * too few bytes all return null.
     */
    private fun parseSendSms(bytes: ByteArray?): FcSendSms? {
        if (bytes == null || bytes.size < 2) {
            return null
        }
        val numberSize = 0xFF and bytes[0].toInt()
        if (numberSize == 0) {
            return null
        }
        // Two bytes are needed besides the number itself: its length byte and the message length
        // byte that follows it.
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

    /**
     * Returns null for unknown command/key pairs and for payloads that fail validation. Branches
     * that only cause a side effect also return null. Key ids are bytes widened with sign, so a
     * key byte of 0x87 arrives here as -121.
     */
    fun parseMessage(packet: FcProtocolPacket): FcMessageInfo? {
        val cmdId = packet.cmdId.toInt()
        val keyId = packet.keyId.toInt()
        when (cmdId) {
            2 -> when (keyId) {
                60 -> return FcMessageInfo(FcMessageType.FIND_PHONE)
                81 -> return FcMessageInfo(FcMessageType.CONFIG_CHANGED)
                109 -> return FcMessageInfo(FcMessageType.ALARM_CHANGED)
                110 -> return FcMessageInfo(FcMessageType.SCHEDULE_CHANGED)
                120 -> return FcMessageInfo(FcMessageType.MEDIA_SILENT_MODE)
                124 -> return FcMessageInfo(FcMessageType.STOP_FIND_PHONE)
                -121 -> return FcMessageInfo(FcMessageType.SOS)
                -110 -> {
                    // The first payload byte selects the music sub-request; value 3 only answers
                    // with the current volume and yields no event.
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        when (0xFF and data[0].toInt()) {
                            1 -> return FcMessageInfo(FcMessageType.MUSIC_STATE)
                            2 -> return FcMessageInfo(FcMessageType.MUSIC_INFO)
                            3 -> sendVolume()
                        }
                    }
                }
                -107 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // The first byte gives the UTF-8 text length. If that length runs past the
                        // array, String throws; the error is logged and the key yields null.
                        val text: String? = try {
                            val length = data[0].toInt() and 0xFF
                            String(data, 1, length, Charsets.UTF_8)
                        } catch (e: Exception) {
                            Timber.w(e)
                            null
                        }
                        if (!text.isNullOrEmpty()) {
                            return FcMessageInfo(FcMessageType.TELEPHONY_HANG_UP_SMS, text)
                        }
                    }
                }
                -124 -> {
                    val data = packet.keyData
                    // Only an exact 6-byte payload is accepted. The result is returned only if
                    // Android accepts the formatted string as a Bluetooth address.
                    if (data != null && data.size == 6) {
                        // Hex bytes separated by spaces become a colon separated MAC address
                        val address = BytesUtil.bytes2HexStr(data).replace(" ", ":")
                        if (BluetoothAdapter.checkBluetoothAddress(address)) {
                            return FcMessageInfo(FcMessageType.AUDIO_DEVICE_ADDRESS, address)
                        }
                    }
                }
                -100 -> return FcMessageInfo(FcMessageType.ALI_AGENT_WAKE_UP)
                -86 -> return FcMessageInfo(FcMessageType.REQUEST_PHOTOVOLTAIC_STATION)
                -79 -> return FcMessageInfo(FcMessageType.REQUEST_CRICKET_MATCH)
                -84 -> {
                    val data = packet.keyData
                    // When the payload is missing or empty, the request is still reported, with
                    // value 0.
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(FcMessageType.REQUEST_GPS_LOCATION_INFO, value)
                }
                -66 -> {
                    return parseSendSms(packet.keyData)?.let {
                        FcMessageInfo(FcMessageType.TELEPHONY_SEND_SMS, it)
                    }
                }
                -63 -> {
                    val data = packet.keyData
                    // Only the value 1 produces EXIT_NAVI; any other value falls through to null.
                    if (data != null && data.isNotEmpty() && (data[0].toInt() and 0xFF) == 1) {
                        return FcMessageInfo(FcMessageType.EXIT_NAVI)
                    }
                }
                -54 -> return parseDeviceStatus(packet.keyData)
                -47 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // Value 1 starts and 2 splits the recording; every other value, including
                        // 0, maps to stop.
                        return when (data[0].toInt() and 0xFF) {
                            1 -> FcMessageInfo(FcMessageType.CHAT_RECORD_START)
                            2 -> FcMessageInfo(FcMessageType.CHAT_RECORD_SPLIT)
                            else -> FcMessageInfo(FcMessageType.CHAT_RECORD_STOP)
                        }
                    }
                }
                -27 -> {
                    // Responds by sending permission status to the device. Errors are swallowed
                    // and no event is returned.
                    connector.settingsFeature.sendPermissionStatusChanged().onErrorComplete().subscribe()
                }
                -28 -> {
                    val data = packet.keyData
                    // Reads the layout [type][length][payload]; for example [1,3,a,b,c] yields the
                    // 3-byte payload a,b,c. Only type 1 is reported.
                    if (data != null && data.size >= 2) {
                        val type = data[0].toInt() and 0xFF
                        val length = data[1].toInt() and 0xFF
                        if (data.size >= 2 + length) {
                            val payload = ByteUtils.subBytes(data, 2, length)
                            if (type == 1) {
                                return FcMessageInfo(FcMessageType.LOVERS_SEND_MESSAGE, payload)
                            }
                        }
                    }
                }
                -45 -> return FcMessageInfo(FcMessageType.CHAT_TRANSFER_START)
                -44 -> return FcMessageInfo(FcMessageType.CHAT_TRANSFER_STOP)
            }
            4 -> when (keyId) {
                32 -> return FcMessageInfo(FcMessageType.TELEPHONY_HANG_UP)
                70 -> return FcMessageInfo(FcMessageType.TELEPHONY_RECEIVE)
            }
            7 -> when (keyId) {
                1 -> return FcMessageInfo(FcMessageType.CAMERA_TAKE_PHOTO)
                4 -> return FcMessageInfo(FcMessageType.CAMERA_WAKE_UP)
                5 -> return FcMessageInfo(FcMessageType.CAMERA_EXIT)
                3 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        when (data[0].toInt() and 0xFF) {
                            // Values 0, 1 and 2 all map to play/pause; values above 6 produce no
                            // event.
                            0, 1, 2 -> return FcMessageInfo(FcMessageType.MEDIA_PLAY_PAUSE)
                            3 -> return FcMessageInfo(FcMessageType.MEDIA_NEXT)
                            4 -> return FcMessageInfo(FcMessageType.MEDIA_PREVIOUS)
                            5 -> return FcMessageInfo(FcMessageType.MEDIA_VOLUME_UP)
                            6 -> return FcMessageInfo(FcMessageType.MEDIA_VOLUME_DOWN)
                        }
                    }
                }
                8 -> {
                    val data = packet.keyData
                    if (data != null && data.size >= 2) {
                        val peripheral = FcPeripheral.BLOOD_GLUCOSE_METER
                        // The type byte is compared with its sign to the blood glucose meter's
                        // type; the second byte becomes the request value, read unsigned.
                        if (data[0].toInt() == peripheral.type.toInt()) {
                            return FcMessageInfo(FcMessageType.PERIPHERAL_REQUEST, FcPeripheralRequest(peripheral, data[1].toInt() and 0xFF))
                        }
                    }
                }
            }
            5 -> when (keyId) {
                68 -> {
                    val data = packet.keyData
                    // Byte 2 is the status and bytes 3 onward hold the timestamp. The parsed time
                    // is divided by 1000 and narrowed to Int.
                    if (data != null && data.size >= 11) {
                        val status = data[2].toInt() and 0xFF
                        val time = ProtocolPacketCodec.parseSecondTimestamp(data, 3, calendar)
                        return FcMessageInfo(FcMessageType.SPORT_REAL_TIME_STATUS, FcSportRealTimeStatus((time / 1000).toInt(), status))
                    }
                }
                70 -> {
                    val data = packet.keyData
                    // The 13 bytes cover a 4-byte timestamp, two 4-byte ints and one status byte
                    // at offset 12.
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
                        // Note the argument order: valueAt12 is passed before valueAt8. The fields
                        // at 17 and 29 are scaled by 1/100, so a raw 1234 becomes 12.34.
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
                1 -> return FcMessageInfo(FcMessageType.HIJRI_CALENDAR)
                4 -> return FcMessageInfo(FcMessageType.QIBLA)
                7 -> return FcMessageInfo(FcMessageType.SWITCH_CAMERA_MESSAGE)
                13 -> return FcMessageInfo(FcMessageType.TRANSLATE_LANG_SET, packet.keyData)
                14 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // Value 1 starts translation recording; any other first byte stops it.
                        if ((data[0].toInt() and 0xFF) == 1) {
                            return FcMessageInfo(FcMessageType.TRANSLATE_RECORD_START)
                        }
                        return FcMessageInfo(FcMessageType.TRANSLATE_RECORD_STOP)
                    }
                }
                43 -> {
                    Timber.tag("newSpeechAigcFeature").i("KEY_MSG_SPEECH_AIGC_ASR_RECORD")
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        Timber.tag("newSpeechAigcFeature").i("keyData[0].toInt() == ${data[0].toInt()}")
                        // The raw byte is compared with its sign; only exactly 1 starts ASR
                        // recording, and anything else reports stop.
                        if (data[0].toInt() == 1) {
                            Timber.tag("newSpeechAigcFeature").i("SPEECH_AIGC_ASR_RECORD_START")
                            return FcMessageInfo(FcMessageType.SPEECH_AIGC_ASR_RECORD_START)
                        }
                        return FcMessageInfo(FcMessageType.SPEECH_AIGC_ASR_RECORD_STOP)
                    }
                }
                45 -> return FcMessageInfo(FcMessageType.SPEECH_AIGC_TEXT_RESULT, packet.keyData)
                46 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty()) {
                        // The meaning is inverted relative to the byte: 0 means use the image, and
                        // any non-zero value means do not.
                        if (data[0].toInt() == 0) {
                            return FcMessageInfo(FcMessageType.SPEECH_AIGC_USE_IMAGE)
                        }
                        return FcMessageInfo(FcMessageType.SPEECH_AIGC_NOT_USE_IMAGE)
                    }
                }
                48 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty() && data.size >= 3) {
                        // Bytes 1 and 2 form a big-endian 16-bit size. For example, [1,0x01,0x2C]
                        // gives the pair (1, 300); the first element is the signed byte.
                        val value = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        return FcMessageInfo(FcMessageType.AI_HEALTH_RESULT_MAX_SIZE, data[0].toInt() to value)
                    }
                }
                108 -> {
                    val data = packet.keyData
                    if (data != null && data.isNotEmpty() && data.size >= 3) {
                        val value = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        return FcMessageInfo(FcMessageType.AI_DIET_RESULT_MAX_SIZE, data[0].toInt() to value)
                    }
                }
                36 -> {
                    // A null payload returns at once. An empty payload falls through to the final
                    // null without requesting a key.
                    val data = packet.keyData ?: return null
                    if (data.isNotEmpty()) {
                        // In production-test mode the raw payload goes to the app instead of
                        // starting the HTTP key request.
                        if (FcSDK.UPGRADE_PRODUCTION_TEST) {
                            return FcMessageInfo(FcMessageType.MSG_GOMORE, data)
                        }
                        requestGomoreKey(data)
                    }
                }
                38 -> {
                    // The device asks for the time to be synced; this is handled here and produces
                    // no event.
                    connector.settingsFeature.setTime()
                }
                39 -> return FcMessageInfo(FcMessageType.SWITCH_AI_CHAT_MODEL_MESSAGE, packet.keyData)
                40 -> return FcMessageInfo(FcMessageType.TRANSFER_PLAYER_CONTROLLER_MESSAGE, packet.keyData)
                55 -> return FcMessageInfo(FcMessageType.SWITCH_SMART, packet.keyData)
                54 -> return FcMessageInfo(FcMessageType.PRAYER_SWITCH_CHANGE)
                69 -> return FcMessageInfo(FcMessageType.EXERCISE_GOAL_CHANGED)
                87 -> return FcMessageInfo(FcMessageType.EARPHONE_EQ_MODE, packet.keyData)
                92 -> return FcMessageInfo(FcMessageType.EARPHONE_NR_MODE, packet.keyData)
                97 -> return FcMessageInfo(FcMessageType.EARPHONE_LOW_DELAY_MODE, packet.keyData)
                100 -> return FcMessageInfo(FcMessageType.EARPHONE_EARPHONE_INFO, packet.keyData)
                107 -> return FcMessageInfo(FcMessageType.EARPHONE_FIND_STATE, packet.keyData)
                110 -> return FcMessageInfo(FcMessageType.EARPHONE_AI_CHAT_STATE, ByteTriple.parse(packet.keyData))
                -79 -> return FcMessageInfo(FcMessageType.REQUEST_APP_AI_AUDIO_STATE)
                -68 -> {
                    // A missing or empty payload gives null enable, which matches neither case and
                    // produces no event.
                    val enable = packet.keyData?.getOrNull(0)?.toInt()?.and(0xFF)
                    when (enable) {
                        // The pause flag is inverted relative to the byte: 0 means paused (true)
                        // and 1 means not paused (false).
                        0 -> return FcMessageInfo(FcMessageType.RECORD_PAUSE, true)
                        1 -> return FcMessageInfo(FcMessageType.RECORD_PAUSE, false)
                    }
                }
                114 -> return FcMessageInfo(FcMessageType.AMULET_LUCK)
                121 -> return FcMessageInfo(FcMessageType.STRAT_OTA_AUDIO)
                116 -> return FcMessageInfo(FcMessageType.LOVER_AMULET)
                119 -> {
                    val data = packet.keyData
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(FcMessageType.WATCH_AMULET, value)
                }
                -127 -> {
                    val data = packet.keyData
                    // Needs exactly 5 bytes: byte 0, a big-endian 16-bit value from bytes 1–2,
                    // then bytes 3 and 4, all read unsigned.
                    if (data != null && data.size == 5) {
                        val first = data[0].toInt() and 0xFF
                        val second = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        val third = data[3].toInt() and 0xFF
                        val fourth = data[4].toInt() and 0xFF
                        return FcMessageInfo(FcMessageType.YOGA_AUDIO_INFO, FcYogaAudioInfo(first, second, third, fourth))
                    }
                }
                120 -> {
                    val data = packet.keyData
                    val value = if (data != null && data.isNotEmpty()) data[0].toInt() and 0xFF else 0
                    return FcMessageInfo(FcMessageType.WATCH_LOVER_AMULET, value)
                }
            }
        }
        return null
    }

    /**
     * Skips sending when the device config marks feature 572 unsupported. Otherwise it sends [max,
     * current] as single bytes under command 8, key 77, and expects no reply. Send errors are
     * swallowed.
     */
    private fun sendVolume() {
        if (isUnSupportFeature(configFeature.deviceInfo, 572)) return

        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        connector.sendNoResponse(
            FcProtocolPacket(8.toByte(), 77.toByte(), byteArrayOf(max.toByte(), current.toByte()))
        ).onErrorComplete().subscribe()
    }

    /**
     * Must be called when this feature is discarded, because the receiver registered in init holds
     * a reference to it.
     */
    fun unregisterVolumeReceiver() {
        connector.application.unregisterReceiver(volumeReceiver)
    }

    /**
     * Parses [id length][device id bytes][optional region byte]; for example [3,'a','b','c',2]
     * gives device id "abc" and region 2. Every failure path sends status 2 with an empty key;
     * only a non-blank key sends status 0. The caller guarantees the array is not empty.
     */
    private fun requestGomoreKey(type: ByteArray) {
        val lenOfDev = type[0].toInt() and 0xFF
        if (type.size < 1 + lenOfDev) {
            Timber.tag("gomore").w("invalid device id length=$lenOfDev size=${type.size}")
            connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
            return
        }
        val deviceId = String(type.copyOfRange(1, 1 + lenOfDev))
        // If the region byte is absent, region 1 is used.
        val regionCode = if (type.size > 1 + lenOfDev) type[1 + lenOfDev] else 0x01.toByte()
        // The region code selects the client credentials
        val (clientId, clientSecret) = when (regionCode) {
            // Regions 2 and 3 pick their own credential pair; any other byte, including a missing
            // one, uses the region 1 pair.
            0x02.toByte() -> "GOMORE_CLIENT_ID_REGION_2" to "GOMORE_CLIENT_SECRET_REGION_2"
            0x03.toByte() -> "GOMORE_CLIENT_ID_REGION_3" to "GOMORE_CLIENT_SECRET_REGION_3"
            else -> "GOMORE_CLIENT_ID_REGION_1" to "GOMORE_CLIENT_SECRET_REGION_1"
        }
        val body = JSONObject()
            .put("client_id", clientId)
            .put("client_secret", clientSecret)
            .put("device_id", deviceId)
            .toString()
        // The callback runs asynchronously; parseMessage has already returned null by the time a
        // reply arrives.
        HttpClientUtil.post("https://saas-api.gomore.club/api/firmware/key/get", body, object : OnRequestCallBack {
            override fun onSuccess(response: String) {
                try {
                    val json = JSONObject(response)
                    val status = json.getInt("status")
                    val key = json.optString("key")
                    // Any non-zero status counts as failure, even if a key is present.
                    if (status != 0) {
                        Timber.tag("gomore").w("queryGomoreKey fail status=$status")
                        connector.specialFeature().sendGomoreKeyInfo(2, "").onErrorComplete().subscribe()
                        return
                    }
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
     * The first byte selects the event and is read with sign; a payload that is too short for its
     * case returns null.
     */
    private fun parseDeviceStatus(data: ByteArray?): FcMessageInfo? {
        if (data == null || data.isEmpty()) return null
        when (data[0].toInt()) {
            1 -> {
                if (data.size >= 5) {
                    // Bytes 2 to 4 hold the battery flag (1 means true), then two values read with
                    // sign; byte 1 is not read.
                    return FcMessageInfo(FcMessageType.EVENT_BATTERY, FcBatteryStatus(data[2].toInt() == 1, data[3].toInt(), data[4].toInt()))
                }
            }
            2 -> return FcMessageInfo(FcMessageType.EVENT_SPORT_FINISH)
            3 -> return FcMessageInfo(FcMessageType.EVENT_DIAL_SWITCH)
            4 -> {
                if (data.size >= 7) {
                    // This uses a fresh calendar rather than the shared one. The timestamp starts
                    // at byte 2, and the heart-rate value is byte 6, read unsigned.
                    val time = ProtocolPacketCodec.parseSecondTimestamp(data, 2, GregorianCalendar())
                    val value = data[6].toInt() and 0xFF
                    return FcMessageInfo(FcMessageType.EVENT_HEART_RATE_MEASURE, FcHeartRateData(time, value))
                }
            }
            5 -> return FcMessageInfo(FcMessageType.STOP_FIND_DEVICE)
            6 -> {
                if (data.size >= 5) {
                    val type = data[4].toInt() and 0xFF
                    // Bytes 2–3 form a big-endian 16-bit result and byte 4 is the type. The pair
                    // is ordered (type, result).
                    val testResult = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                    return FcMessageInfo(FcMessageType.SPORT_STATE_CHANGED, Pair(type, testResult))
                }
            }
            7 -> return FcMessageInfo(FcMessageType.STOP_MEASURE)
            8 -> return FcMessageInfo(FcMessageType.EVENT_DELETE_DIAL)
            9 -> {
                if (data.size >= 5) {
                    return FcMessageInfo(FcMessageType.EVENT_LOW_BATTERY_REMIND, FcBatteryStatus(data[2].toInt() == 1, data[3].toInt(), data[4].toInt()))
                }
            }
            10 -> {
                if (data.size >= 3) {
                    // Byte 2 selects the file-change kind; other values are logged and return
                    // null.
                    when (data[2].toInt() and 0xFF) {
                        0x00 -> return FcMessageInfo(FcMessageType.EVENT_MUSIC_FILE_CHANGE)
                        0x01 -> return FcMessageInfo(FcMessageType.EVENT_RECORDING_FILE_DELETE)
                        0x02 -> return FcMessageInfo(FcMessageType.EVENT_RECORDING_FILE_ADDED)
                        else -> Timber.i("Record file change notified, ignored")
                    }
                }
            }
            11 -> return FcMessageInfo(FcMessageType.SLEEP_START)
            12, 13, 14, 15 -> {
                // All four status codes pass the whole payload to HeartRateAlarmParser; if it
                // returns null, no event is produced.
                return HeartRateAlarmParser.parse(data)?.let { FcMessageInfo(FcMessageType.HEART_RATE_ALARM, it) }
            }
        }
        return null
    }
}
