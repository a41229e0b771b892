/*
 * Maps each call of FcSpecialFeature onto a packet of one command group and sends it through the
 * connector. Setters build their payload with the bytes builder and the u16, u32 and text helpers,
 * then send it without waiting for an answer. Getters go through request, which waits for the
 * answer packet and reads its key data in order with Reader. Peripheral requests are filtered from
 * the connector's message stream. The Gg cards and the danmu pieces use connector operations
 * instead, and the danmu size limit is the only value read from configFeature.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcGroupNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcTaskInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcClassRoomModeInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEuidInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcFestivalBlessingInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcGameplayInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcParentModeInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation
import com.pritezo.fitcloud.sdk.v2.model.special.FcUsageCountInfo
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch
import com.pritezo.fitcloud.sdk.v2.model.special.taxi.FcTaxiInfo
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenConfig
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenDanMu
import com.pritezo.fitcloud.sdk.v2.operation.GgUserData
import com.pritezo.fitcloud.sdk.v2.operation.TextNotifyOperation
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.group.DanMuEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Calendar

/**
 * The features a few watch projects have. Their commands are in group 9: a request the device
 * answers uses the next key for its answer. Texts are sent as a one-byte length and at most
 * [TEXT_MAX_BYTES] UTF-8 bytes.
 */
class SpecialFeatureImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) : FcSpecialFeature {

    /**
     * Narrows the key to a byte and sends the packet in GROUP through sendNoResponse, so no answer
     * packet is matched. Commands without a payload, such as 0x26 and 0x27, pass null data.
     */
    private fun send(key: Int, data: ByteArray? = null): Completable =
        connector.sendNoResponse(FcProtocolPacket(GROUP, key.toByte(), data))

    private fun request(key: Int, data: ByteArray? = null): Single<ByteArray> {
        // The answer is matched as the same group with the next key, so request(0x09) waits for
        // 9/0x0A. No command here uses the key right after a request key. An answer without key
        // data fails with FcFormatException rather than emitting an empty array.
        return connector.sendSingleResponse(FcProtocolPacket(GROUP, key.toByte(), data), FcProtocolPacket(GROUP, (key + 1).toByte()))
            .map { it.keyData ?: throw FcFormatException(it) }
    }

    /**
     * encodeText caps the text at TEXT_MAX_BYTES (64), so the one-byte length always fits.
     * Reader.text reads exactly this form back.
     */
    private fun ByteArrayOutputStream.text(value: String?) {
        val bytes = ScheduleEncoder.encodeText(value, TEXT_MAX_BYTES)
        write(bytes.size)
        write(bytes)
    }

    /**
     * Big-endian, high byte first. For example, 300 writes 0x01 then 0x2C. Only the low 16 bits of
     * the value are kept.
     */
    private fun ByteArrayOutputStream.u16(value: Int) {
        write(value shr 8 and 0xFF)
        write(value and 0xFF)
    }

    /**
     * Narrows to Int, so only the low 32 bits of a match id or energy value reach the 4 bytes
     * produced by BytesUtil.int2Bytes.
     */
    private fun ByteArrayOutputStream.u32(value: Long) {
        write(BytesUtil.int2Bytes(value.toInt(), true))
    }

    /**
     * Runs the block on a fresh stream and returns what it wrote. ByteArrayOutputStream.write(Int)
     * keeps only the low 8 bits, so every count and field written with write must lie in 0..255.
     */
    private fun bytes(block: ByteArrayOutputStream.() -> Unit): ByteArray = ByteArrayOutputStream().apply(block).toByteArray()

    /** Reads texts and numbers from an answer, failing with [FcFormatException] past its end. */
    private class Reader(val data: ByteArray) {
        // Index of the next unread byte. Each read advances it, so the order of the read calls
        // must follow the answer's layout exactly.
        var offset = 0

        // Returns the byte as unsigned, 0..255.
        fun u8(): Int {
            if (offset >= data.size) throw FcFormatException("answer too short")
            return data[offset++].toInt() and 0xFF
        }

        // Kotlin evaluates the left operand first, so the high byte is read first. The bytes 0x01
        // 0x2C give 300.
        fun u16(): Int = (u8() shl 8) or u8()

        fun text(): String {
            val length = u8()
            // Checked before decoding, so a length byte that points past the answer fails instead
            // of reading out of bounds.
            if (offset + length > data.size) throw FcFormatException("text beyond the answer")
            return String(data, offset, length, Charsets.UTF_8).also { offset += length }
        }
    }

    /** Days of play: a count of days, then for each day a count and each game's type and times (2 bytes). */
    override fun getGameplayTimesInfo(): Single<List<List<FcGameplayInfo>>> {
        return request(0x01).map { data ->
            val reader = Reader(data)
            // The nested List builders run their lambdas index by index, so the reader consumes
            // the day count, then each day's count and entries in sequence. For example, 01 02 05
            // 00 0A 06 00 14 gives one day with (5, 10) and (6, 20).
            List(reader.u8()) { List(reader.u8()) { FcGameplayInfo(reader.u8(), reader.u16()) } }
        }
    }

    /** The coins, then each task: id, hour, minute, flags (1 on, 2 timed), repeat, type, state, reward (2 bytes), label and text. */
    override fun setTaskInfo(totalCoins: Int, taskList: List<FcTaskInfo>): Completable {
        return send(0x03, bytes {
            u16(totalCoins)
            write(taskList.size)
            taskList.forEach {
                // id, hour and minute are one byte each.
                for (value in intArrayOf(it.id, it.hour, it.minute)) write(value)
                // Bit 0 is on and bit 1 is timed, so a task that is on and timed writes 3.
                write((if (it.isEnabled) 1 else 0) or (if (it.isTimeEnabled) 2 else 0))
                for (value in intArrayOf(it.repeat, it.type, it.state)) write(value)
                u16(it.reward)
                text(it.label)
                text(it.description)
            }
        })
    }

    override fun getTaskInfo(): Single<Pair<Int, List<FcTaskInfo>>> {
        // Reads the same layout setTaskInfo writes, coins first, so a change to one must be made
        // in both.
        return request(0x04).map { data ->
            val reader = Reader(data)
            val coins = reader.u16()
            val tasks = List(reader.u8()) {
                FcTaskInfo(reader.u8()).apply {
                    hour = reader.u8()
                    minute = reader.u8()
                    val flags = reader.u8()
                    // `and` binds tighter than `!=` here because it is an infix call, so this
                    // tests bit 0.
                    isEnabled = flags and 1 != 0
                    isTimeEnabled = flags and 2 != 0
                    repeat = reader.u8()
                    type = reader.u8()
                    state = reader.u8()
                    reward = reader.u16()
                    label = reader.text()
                    description = reader.text()
                }
            }
            Pair(coins, tasks)
        }
    }

    /** The device answers 0 when the coins were exchanged. */
    override fun requestTaskRewardExchange(): Single<Boolean> = request(0x06).map { Reader(it).u8() == 0 }

    /**
     * A fixed count from the companion; the device is not asked.
     */
    override fun getTaskMaxNum(): Int = TASK_MAX_NUMBER

    override fun setFestivalBlessingTimes(festivalList: List<FcFestivalBlessingInfo>): Completable {
        return send(0x08, bytes {
            write(festivalList.size)
            // Month, day and type take one byte each, so every festival adds 3 bytes after the
            // count.
            festivalList.forEach { write(it.month); write(it.day); write(it.type) }
        })
    }

    override fun getClassRoomModeInfo(): Single<FcClassRoomModeInfo> {
        return request(0x09).map {
            val reader = Reader(it)
            // Arguments are evaluated left to right, which gives the read order: on flag (1 means
            // on), start and end as two bytes each, then repeat. This is the layout
            // setClassRoomModeInfo sends under 0x0B.
            FcClassRoomModeInfo(reader.u8() == 1, reader.u16(), reader.u16(), reader.u8())
        }
    }

    override fun setClassRoomModeInfo(info: FcClassRoomModeInfo): Completable {
        return send(0x0B, bytes { write(if (info.isEnabled) 1 else 0); u16(info.start); u16(info.end); write(info.repeat) })
    }

    override fun getParentModeInfo(): Single<FcParentModeInfo> {
        return request(0x0C).map {
            val reader = Reader(it)
            val flags = reader.u8()
            // The five flags are bits 0 to 4 of one byte, in the same order setParentModeInfo
            // packs them, followed by the two minute offsets.
            FcParentModeInfo(
                flags and 0x01 != 0, flags and 0x02 != 0, flags and 0x04 != 0, flags and 0x08 != 0, flags and 0x10 != 0,
                reader.u16(), reader.u16(),
            )
        }
    }

    override fun setParentModeInfo(info: FcParentModeInfo): Completable {
        // For example, on with only game duration enabled packs 0x01 or 0x10 = 0x11.
        val flags = (if (info.isEnabled) 0x01 else 0) or (if (info.timeSettingEnabled) 0x02 else 0) or
            (if (info.enterSettingEnabled) 0x04 else 0) or (if (info.alarmSettingEnabled) 0x08 else 0) or
            (if (info.gameDurationEnabled) 0x10 else 0)
        return send(0x0E, bytes { write(flags); u16(info.gameStartMinuteOffset); u16(info.gameEndMinuteOffset) })
    }

    override fun setPeripheralData(data: FcPeripheralData): Completable {
        // Peripheral type byte, then the compact time from ProtocolPacketCodec, then the value as
        // two bytes.
        return send(0x10, byteArrayOf(data.peripheral.type) + ProtocolPacketCodec.encodeCompactTime(data.timestamp) + bytes { u16(data.value) })
    }

    override fun observerPeripheralRequest(): Observable<FcPeripheralRequest> {
        // Checking both the type and the data class drops a message of this type that carries
        // other data instead of failing the cast.
        return connector.observeMessages()
            .filter { it.type == FcMessageType.PERIPHERAL_REQUEST && it.data is FcPeripheralRequest }
            .map { it.data as FcPeripheralRequest }
    }

    override fun setPeripheralResponse(response: FcPeripheralResponse): Completable {
        // The result is narrowed to a single byte.
        return send(0x11, byteArrayOf(response.peripheral.type, response.result.toByte()))
    }

    override fun setCricketLiveMatches(matches: List<FcCricketLiveMatch>): Completable {
        return send(0x12, bytes {
            write(matches.size)
            // Each match is a 4-byte id followed by four texts: team1, team2, score1 and score2.
            matches.forEach { u32(it.matchId); text(it.team1); text(it.team2); text(it.score1); text(it.score2) }
        })
    }

    override fun setCricketMatchesResults(matches: List<FcCricketMatchResult>): Completable {
        return send(0x13, bytes {
            write(matches.size)
            matches.forEach { u32(it.matchId); text(it.team1); text(it.team2); text(it.result) }
        })
    }

    override fun setCricketUpcomingMatches(matches: List<FcCricketUpcomingMatch>): Completable {
        return send(0x14, bytes {
            write(matches.size)
            // The start time takes whatever size encodeCompactTime gives, after the id and the two
            // team texts.
            matches.forEach { u32(it.matchId); text(it.team1); text(it.team2); write(ProtocolPacketCodec.encodeCompactTime(it.startTime)) }
        })
    }

    override fun setCricketMatchesOrders(orderedMatchIds: List<Long>): Completable {
        // One count byte followed by 4 bytes per id, in the given order.
        return send(0x15, bytes { write(orderedMatchIds.size); orderedMatchIds.forEach { u32(it) } })
    }

    /** The card with a title and a text, from JSON {"title", "msg"}; the device's result code. */
    override fun setGgUserInfo(json: String): Single<Int> = setGgUserData(json)

    /** The card from JSON {"title", "msg", "items": [{"url", "title"}]}; the device's result code. */
    override fun setGgUserData(json: String): Single<Int> {
        // Deferred so the JSON is parsed at subscription and a JSONException becomes the Single's
        // error. setGgUserInfo also goes through this path.
        return Single.defer {
            val obj = JSONObject(json)
            // A missing "items" array leaves items null, not empty.
            val items = obj.optJSONArray("items")?.let { array ->
                List(array.length()) {
                    val item = array.getJSONObject(it)
                    // optString with a null fallback yields null for a missing key instead of an
                    // empty string.
                    GgUserData.CusQrd(item.optString("url", null), item.optString("title", null))
                }
            }
            val data = GgUserData(obj.optString("title", null), obj.optString("msg", null), items)
            // singleOrError fails unless the operation emits exactly one result.
            connector.operation(TextNotifyOperation(data)).singleOrError()
        }
    }

    override fun sendGomoreKeyInfo(status: Int, key: String): Completable {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        // Status byte, then the UTF-8 key length in one byte, then the key bytes.
        return send(0x16, byteArrayOf(status.toByte(), keyBytes.size.toByte()) + keyBytes)
    }

    override fun setVibration(enabled: Boolean, mode: Int): Completable = send(0x17, byteArrayOf(if (enabled) 1 else 0, mode.toByte()))

    override fun setPhotovoltaicStations(stations: List<FcPhotovoltaicStation>): Completable {
        return send(0x18, bytes {
            write(stations.size)
            stations.forEach { text(it.name); u32(it.todayEnergy.toLong()); u32(it.totalEnergy.toLong()) }
        })
    }

    override fun addUGreenDanMu(items: List<FcUGreenDanMu>): Completable {
        // The piece size is the device's goal limit, or DanMuEncoder.DEFAULT_BUFFER_SIZE when that
        // is null. Each encoded piece becomes its own 9/0x19 packet, sent as one group operation
        // whose elements are ignored.
        val packets = DanMuEncoder.encodeAll(items, configFeature.deviceSettings.getGoalLimit() ?: DanMuEncoder.DEFAULT_BUFFER_SIZE)
            .map { FcProtocolPacket(GROUP, 0x19, it) }
        return connector.operation(FcGroupNoResponseOperation(packets)).ignoreElements()
    }

    /** Desk mode, key function, pages kept lit, lyric theme and colour (4 bytes); none clears it. */
    override fun setUGreenConfig(config: FcUGreenConfig?): Completable {
        // An empty 0x1A packet stands for no config.
        if (config == null) return send(0x1A)
        return send(0x1A, bytes {
            write(if (config.deskModeEnabled) 1 else 0)
            write(config.keyFunction)
            write(config.keepScreenOnPages)
            write(config.lyricTheme)
            // The colour takes 4 bytes. getUGreenConfig rebuilds it from two u16 reads.
            u32(config.lyricColor.toLong())
        })
    }

    override fun getUGreenConfig(): Single<FcUGreenConfig> {
        return request(0x1B).map {
            val reader = Reader(it)
            // High half shifted up, then the low half. The bytes 12 34 56 78 give 0x12345678.
            FcUGreenConfig(reader.u8() == 1, reader.u8(), reader.u8(), reader.u8(), (reader.u16() shl 16) or reader.u16())
        }
    }

    override fun clearUGreenDanMu(type: Int): Completable = send(0x1D, byteArrayOf(type.toByte()))

    /** The status, then each field as its number and text. */
    override fun setTaxiInfo(info: FcTaxiInfo): Completable {
        val items = info.items()
        return send(0x1E, bytes {
            write(info.status.value)
            write(items.size)
            items.forEach {
                write(it.type)
                // Each field's own maxBytes caps its text here instead of TEXT_MAX_BYTES.
                val content = ScheduleEncoder.encodeText(it.content, it.maxBytes)
                write(content.size)
                write(content)
            }
        })
    }

    /**
     * The bytes are sent exactly as given, with no length prefix.
     */
    override fun setCustomAdvertising(values: ByteArray): Completable = send(0x1F, values)

    override fun getDeviceSnInfo(): Single<String> = request(0x20).map { Reader(it).text() }

    /** The unique id (text) and its check value. */
    override fun getDeviceEUID(): Single<FcEuidInfo> = request(0x22).map { Reader(it).let { r -> FcEuidInfo(r.text(), r.u8()) } }

    override fun getUsageCountInfo(): Single<List<List<FcUsageCountInfo>>> {
        return request(0x24).map { data ->
            val reader = Reader(data)
            // Same nesting and entry layout as getGameplayTimesInfo, under key 0x24 with its
            // answer on 0x25.
            List(reader.u8()) { List(reader.u8()) { FcUsageCountInfo(reader.u8(), reader.u16()) } }
        }
    }

    override fun resetUsageCount(): Completable = send(0x26)

    override fun dismissNotification(): Completable = send(0x27)

    override fun deleteNotification(deleteAll: Boolean, deleteIndex: Int): Completable {
        // The index is narrowed to a byte and sent even when deleteAll is true.
        return send(0x28, byteArrayOf(if (deleteAll) 1 else 0, deleteIndex.toByte()))
    }

    /**
     * One length-prefixed text, read like getDeviceSnInfo.
     */
    override fun getLieShengVersion(): Single<String> = request(0x29).map { Reader(it).text() }

    companion object {
        /**
         * The command group of every packet in this class, including the danmu pieces.
         */
        private const val GROUP: Byte = 0x09
        /**
         * Limit for texts written by the text helper. Taxi fields use their own limits.
         */
        private const val TEXT_MAX_BYTES = 64
        private const val TASK_MAX_NUMBER = 10
    }
}
