/*
 * Builds two kinds of device commands. Raw packets are byte arrays with a 16-byte little-endian
 * header from buildPacket, followed by an optional body whose CRC the caller computes with
 * BtUtils.getCrc and passes in. PayloadPackage commands are a four-byte tag from packFourBytes
 * plus a body, handed to PayloadPackage.putData. The singleton holds one packetId counter shared
 * by every caller; each raw builder except buildOtaChunk advances it after writing.
 * buildAuthPackage also writes random values and key material into the private fields, and each
 * call replaces the previous set.
 */
package app.constants

import android.util.Log
import com.base.sdk.entity.WmBindInfo
import com.base.sdk.entity.common.WmStorageType
import com.base.sdk.port.FileType
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DivideInfo
import com.dornerex.sdk.entity.OtaCmdInfo
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.SyncTime
import com.dornerex.sdk.utils.BtUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.Calendar

object CommandBuilder {

    /**
     * Raw running counter; only its value modulo MAX_PACKET_ID goes on the wire, so it may grow
     * past 0xfd without changing the sent range 0..252.
     */
    private var packetId = 0
    const val MAX_PACKET_ID = 0xfd
    /**
     * Set by buildAuthPackage from its two-character random field parsed as base 16, then passed
     * to BtUtils.encryptData; keyHex, checksum, deviceCode and deviceKey are filled by the same
     * call.
     */
    private var key = 0
    private var keyHex: String? = null
    private var checksum: String? = null
    private var deviceCode: String? = null
    private var deviceKey: String? = null

    fun buildPacket(
        cmdType: Byte,
        subType: Short,
        flags: Byte,
        sendCode: Short = 0,
        extra: Int,
        crc: Int,
        data: ByteArray?,
        incrementId: Boolean
    ): ByteArray {
        // The header is 1 cmdType + 1 id + 2 subType + 2 packHeader + 2 length + 4 extra + 4 crc =
        // 16 bytes, so a packet with a 10-byte body is 26 bytes and one with null data is exactly
        // 16.
        val capacity = 16 + (data?.size ?: 0)
        val buffer = ByteBuffer.allocate(capacity)
        buffer.order(ByteOrder.LITTLE_ENDIAN)

        var tmpSubType = subType

        buffer.put(cmdType)
        // The id comes from the counter before any increment, so the current id goes out and the
        // next call sees the advanced one; a counter of 253 is sent as 0.
        buffer.put((packetId % MAX_PACKET_ID).toByte())
        // Masking with 0x7fff clears bit 15 of subType, so a caller's 0x8004 goes out as 0x0004.
        buffer.putShort((0x7fff and tmpSubType.toInt()).toShort())
        buffer.put(packHeader(flags, sendCode))
        // The length field counts only the body and is cut to 16 bits, so a body over 32767 bytes
        // gives a wrapped or negative value.
        buffer.putShort((data?.size ?: 0).toShort())
        buffer.putInt(extra)
        buffer.putInt(crc)
        if (data != null) {
            buffer.put(data)
        }
        buffer.flip()
        // buildOtaChunk passes false, so its chunks reuse the current id without moving the
        // counter.
        if (incrementId) packetId++
        Log.d("SJ_SDK>>>>>CmdHelper", "NEW PK_ID:$incrementId PK_ID:${packetId % MAX_PACKET_ID}")
        // array() returns the whole backing array, which is exactly filled because capacity
        // matches what was written; flip does not change that result.
        return buffer.array()
    }

    // First byte: high 5 bits of sendCode in bits 3-7, flags in bits 0-2; second byte: low byte of sendCode
    fun packHeader(flags: Byte, sendCode: Short): ByteArray {
        val header = ByteArray(2)
        // sendCode bits 8-12 are shifted into bits 3-7 and anything above bit 12 is masked away;
        // flags keeps only 3 bits. Example: flags 2, sendCode 0x0305 gives 0x1A, 0x05.
        header[0] = (((sendCode.toInt() shr 8) shl 3) and 0xf8 or (flags.toInt() and 7)).toByte()
        header[1] = sendCode.toByte()
        return header
    }

    fun parseDivideInfo(data: ByteArray): DivideInfo {
        require(data.size == 2) { "Invalid byte array length" }
        // Kotlin evaluates the infix operators left to right, so this is ((b0 and 0xf8) shl 8) shr
        // 3, the inverse of packHeader: 0x1A gives 0x300, which is then combined with the low byte
        // into sendCode 0x0305.
        val result = (data[0].toInt() and 0xf8 shl 8) shr 3
        val flag = (data[0].toInt() and 7).toByte()
        // Masking with 255 stops a negative second byte from sign-extending over the high bits.
        val sendCode = (result or (data[1].toInt() and 255)).toShort()
        return DivideInfo(flag, sendCode)
    }

    fun buildSingleByteCmd(code: Byte): ByteArray {
        val data = byteArrayOf(code)
        // Each raw builder computes the CRC over the body only, with 65535 as the first argument,
        // and buildPacket stores it in the header's crc field.
        val crc = BtUtils.getCrc(65535, data, data.size)
        return buildPacket(11, 9, 0, 0, 0, crc, data, true)
    }

    fun buildTwoByteCmd(param1: Byte, param2: Byte): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val data = ByteBuffer.allocate(2)
        data.order(ByteOrder.LITTLE_ENDIAN)
        data.put(param1)
        data.put(param2)
        data.flip()
        // Uses the same four-byte tag as build1017, followed by the two parameter bytes.
        payloadPackage.putData(
            packFourBytes(49, 48, 49, 55),
            data.array()!!
        )
        return payloadPackage
    }

    fun generateRandomHex(length: Int): String {
        // Picks length characters uniformly from these 62 letters and digits with SecureRandom,
        // then converts the text to hex with BtUtils.stringToHexString.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray()
        val random = SecureRandom()
        val sb = StringBuffer()
        for (i in 0 until length) {
            val choice = chars[random.nextInt(chars.size)]
            sb.append(choice)
        }
        return BtUtils.stringToHexString(sb.toString())
    }

    fun buildFromHexPayload(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val hex = generateRandomHex(61)
        val data = BtUtils.hexStringToByteArray(hex)
        payloadPackage.putData(packFourBytes(48, 48, 48, 49), data!!)
        return payloadPackage
    }

    fun buildFlagCmd(param: Byte): ByteArray {
        val data = byteArrayOf(1, param)
        val crc = BtUtils.getCrc(65535, data, data.size)
        return buildPacket(48, 4, 0, 0, 0, crc, data, true)
    }

    /**
     * The field order matters. The plain hex of the 32-character random block is saved into
     * dataList[4] (deviceKey) before dataList[2] is overwritten with its encrypted form. Only
     * parts 0, 1, the encrypted 2 and 3 are concatenated and sent; part 4 stays local.
     */
    fun buildAuthPackage(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val dataList = arrayOfNulls<String>(5)
        dataList[0] = generateRandomHex(14)
        dataList[1] = generateRandomHex(2)
        dataList[2] = generateRandomHex(32)
        dataList[3] = generateRandomHex(16)
        val byteArray = BtUtils.hexStringToByteArray(dataList[2])
        // toInt(16) throws NumberFormatException if the generated text is not valid hex.
        val hex2Int = dataList[1]!!.toInt(16)
        key = hex2Int
        keyHex = BtUtils.intToHex(hex2Int)
        dataList[4] = BtUtils.bytesToHexString(byteArray)
        val encrypted = BtUtils.encryptData(key, byteArray, byteArray.size)
        dataList[2] = BtUtils.bytesToHexString(encrypted)
        val auth = dataList[2]
        deviceCode = dataList[3]
        deviceKey = dataList[4]
        // The checksum is taken over the encrypted block, not the plain one.
        checksum = BtUtils.getTheAccumulatedValueAnd(auth)
        val data2 = BtUtils.hexStringToByteArray(dataList[0] + dataList[1] + dataList[2] + dataList[3])
        payloadPackage.putData(packFourBytes(48, 48, 48, 50), data2)
        return payloadPackage
    }

    /**
     * Omitted trailing bytes default to 48, so build7110's two arguments produce a tag whose last
     * two bytes are 48.
     */
    fun packFourBytes(b1: Byte, b2: Byte = 48, b3: Byte = 48, b4: Byte = 48): ByteArray {
        return byteArrayOf(b1, b2, b3, b4)
    }

    fun buildOtaCmd(type: Byte, param2: Int, param3: Int, param5: Int): ByteArray {
        // The body is 1 type byte + 4-byte int + 1 byte + 4-byte int = 10 bytes; param3 keeps only
        // its low byte.
        val data = ByteBuffer.allocate(10)
        data.order(ByteOrder.LITTLE_ENDIAN)
        data.put(type)
        // For OTA and OTA_UPEX file types, param2 is ignored and 0xFFFFFFFF (-1) is written in its
        // place.
        if (type == FileType.OTA.type.toByte() || type == FileType.OTA_UPEX.type.toByte()) {
            data.putInt(-1)
        } else {
            data.putInt(param2)
        }
        data.put(param3.toByte())
        data.putInt(param5)
        data.flip()
        val buf = data.array()
        val crc = BtUtils.getCrc(65535, buf, buf.size)
        return buildPacket(14, 1, 0, 0, 0, crc, buf, true)
    }

    fun buildOtaCmdWithLength(
        type: Byte,
        param2: Int,
        param3: Int,
        param5: Int,
        param4: Int
    ): ByteArray {
        // Same layout as buildOtaCmd with param4 appended as a fifth field, making 14 bytes, sent
        // under subType 10 instead of 1.
        val data = ByteBuffer.allocate(14)
        data.order(ByteOrder.LITTLE_ENDIAN)
        data.put(type)
        if (type == FileType.OTA.type.toByte() || type == FileType.OTA_UPEX.type.toByte()) {
            data.putInt(-1)
        } else {
            data.putInt(param2)
        }
        data.put(param3.toByte())
        data.putInt(param5)
        data.putInt(param4)
        data.flip()
        val buf = data.array()
        val crc = BtUtils.getCrc(65535, buf, buf.size)
        return buildPacket(14, 10, 0, 0, 0, crc, buf, true)
    }

    fun build0b08(): ByteArray {
        // Sends a header-only packet: null data gives length 0, and the CRC is passed as 0 rather
        // than computed.
        return buildPacket(11, 8, 0, 0, 0, 0, null, true)
    }

    fun build0003(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(49, 48, 48, 51), byteArrayOf())
        return payloadPackage
    }

    fun buildCmdE04(): ByteArray {
        return buildPacket(14, 4, 0, 0, 0, 0, null, true)
    }

    fun buildCmdE08(): ByteArray {
        return buildPacket(14, 8, 0, 0, 0, 0, null, true)
    }

    fun build1001(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(49, 48, 48, 49), byteArrayOf())
        return payloadPackage
    }

    fun buildCmdE05(): ByteArray {
        return buildPacket(14, 5, 0, 0, 0, 0, null, true)
    }

    fun build1030(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(49, 48, 51, 48), byteArrayOf())
        return payloadPackage
    }

    fun build1031(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(49, 48, 51, 49), byteArrayOf())
        return payloadPackage
    }

    fun build1017(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(49, 48, 49, 55), byteArrayOf())
        return payloadPackage
    }

    fun build5712(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(53, 55, 49, 50), byteArrayOf())
        return payloadPackage
    }


    fun build5713(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(53, 55, 49, 51), byteArrayOf())
        return payloadPackage
    }

    fun build7110(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(55, 49), byteArrayOf())
        return payloadPackage
    }

    fun build7111(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(packFourBytes(55, 49, 49), byteArrayOf())
        return payloadPackage
    }

    fun buildBindPackage(bindInfo: WmBindInfo): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val userIdBytes = bindInfo.userId.toByteArray(Charsets.UTF_8)
        // The buffer is 1 bind-type byte + 16 random-code bytes + 1 length byte + the UTF-8 user
        // id, so an id of n bytes gives an n+18-byte body.
        val buffer = ByteBuffer.allocate(18 + userIdBytes.size)
            .order(ByteOrder.LITTLE_ENDIAN)

        // The bind type is sent as its enum ordinal, so reordering that enum changes the wire
        // value.
        buffer.put(bindInfo.bindType.ordinal.toByte())

        // The random code takes a fixed 16-byte field, truncated or zero-padded
        val randomCode = bindInfo.randomCode
        if (randomCode != null) {
            val randomBytes = ByteArray(16)
                .apply {
                    val copyLength = minOf(randomCode.toByteArray(Charsets.UTF_8).size, 16)
                    System.arraycopy(randomCode.toByteArray(Charsets.UTF_8), 0, this, 0, copyLength)
                }

            buffer.put(randomBytes) ?: buffer.put(ByteArray(16))
        } else {
            buffer.put(ByteArray(16))
        }

        // The length is one byte, so a user id longer than 255 bytes wraps, e.g. 300 bytes is
        // announced as 44 while all 300 are still written.
        buffer.put(userIdBytes.size.toByte())
        buffer.put(userIdBytes)

        payloadPackage.putData(packFourBytes(49, 48, 50, 69), buffer.array()!!)
        return payloadPackage
    }

    fun buildStoragePackage(memoryInfo: WmStorageType): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val buffer = ByteBuffer.allocate(1)
        buffer.put(memoryInfo.ordinal.toByte())
        payloadPackage.putData(packFourBytes(49, 48, 51, 50), buffer.array())
        return payloadPackage
    }

    fun buildNamedCmd(param: Int, name: String): ByteArray {
        // The name uses the platform default charset, and it has no length prefix or terminator;
        // its end is known only from the packet's length field.
        val nameBytes = name.toByteArray(Charset.defaultCharset())
        val buffer = ByteBuffer.allocate(4 + nameBytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(param)
        buffer.put(nameBytes)
        buffer.flip()
        val buf = buffer.array()
        val crc = BtUtils.getCrc(65535, buf, buf.size)
        return buildPacket(14, 2, 0, 0, 0, crc, buf, true)
    }

    fun buildRawCmd(byteArray: ByteArray): ByteArray {
        val crc = BtUtils.getCrc(65535, byteArray, byteArray.size)
        return buildPacket(43, 1, 0, 0, 0, crc, byteArray, true)
    }

    fun buildOtaChunk(param: Int, otaCmdInfo: OtaCmdInfo, param2: Byte): ByteArray {
        // Prepends param as a 4-byte little-endian int to the chunk. The result is written back
        // into otaCmdInfo.payload and crc, so calling this twice on the same object prefixes the
        // int twice.
        val buffer = ByteBuffer.allocate(4 + otaCmdInfo.payload.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(param)
        buffer.put(otaCmdInfo.payload)
        buffer.flip()
        val dataBytes = buffer.array()
        otaCmdInfo.payload = dataBytes
        otaCmdInfo.crc = BtUtils.getCrc(65535, dataBytes, dataBytes.size)
        // The flags argument carries param2, of which packHeader keeps only the low 3 bits; the
        // extra field carries the chunk offset.
        return buildPacket(
            14,
            3,
            param2,
            0,
            otaCmdInfo.offSet,
            otaCmdInfo.crc,
            otaCmdInfo.payload,
            false
        )
    }


    fun buildDataCmd(byteArray: ByteArray, isLast: Boolean): ByteArray {
        // The final block is sent with subType 3 and every earlier block with 4.
        val subType = if (isLast) 3L else 4L
        val crc = BtUtils.getCrc(65535, byteArray, byteArray.size)
        return buildPacket(43, subType.toShort(), 0, 0, 0, crc, byteArray, true)
    }


    fun buildHealthPackage(
        tag: String,
        startTime: Long,
        endTime: Long,
        b1: Byte,
        b2: Byte = 48,
        sjUniWatch: SJUniWatch
    ): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startTime
        val syncYear = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based, so one is added; January is sent as 1.
        val syncMonth = calendar[Calendar.MONTH] + 1
        val syncDay = calendar[Calendar.DAY_OF_MONTH]
        val startHours = calendar[Calendar.HOUR_OF_DAY]
        val startMinute = calendar[Calendar.MINUTE]
        val startSecond = calendar[Calendar.SECOND]
        calendar.timeInMillis = endTime
        val endYear = calendar[Calendar.YEAR]
        val endMonth = calendar[Calendar.MONTH] + 1
        val endDay = calendar[Calendar.DAY_OF_MONTH]
        val endHours = calendar[Calendar.HOUR_OF_DAY]
        val endMinute = calendar[Calendar.MINUTE]
        val endSecond = calendar[Calendar.SECOND]

        // The buffer holds two 7-byte timestamps (2-byte year, then month, day, hour, minute,
        // second), using the device's default time zone.
        val buffer = ByteBuffer.allocate(14)
            .order(ByteOrder.LITTLE_ENDIAN)

        // A zero time writes nothing. With startTime 0, the end stamp fills bytes 0-6 and bytes
        // 7-13 stay zero; the body is always 14 bytes.
        if (startTime != 0L) {
            buffer.putShort(syncYear.toShort())
            buffer.put(syncMonth.toByte())
            buffer.put(syncDay.toByte())
            buffer.put(startHours.toByte())
            buffer.put(startMinute.toByte())
            buffer.put(startSecond.toByte())
        }

        if (endTime != 0L) {
            buffer.putShort(endYear.toShort())
            buffer.put(endMonth.toByte())
            buffer.put(endDay.toByte())
            buffer.put(endHours.toByte())
            buffer.put(endMinute.toByte())
            buffer.put(endSecond.toByte())
        }

        payloadPackage.putData(packFourBytes(54, b1, b2), buffer.array())
        // The calendar fields are computed even for a zero time, so the log then shows the epoch
        // in local time, while the body leaves that stamp out.
        sjUniWatch.wmLog.logD(
            "SJ_SDK>>>>>",
            "HEALTH $tag fromTime:$syncYear$syncMonth$syncDay $startHours:$startMinute:$startSecond - endTime:$endYear$endMonth$endDay $endHours:$endMinute:$endSecond"
        )
        return payloadPackage
    }


    fun buildSyncTimePackage(
        syncTimes: List<SyncTime>,
        b1: Byte,
        b2: Byte = 48
    ): PayloadPackage {
        val payloadPackage = PayloadPackage()
        val calendar = Calendar.getInstance()

        // An empty list still gets a 14-byte all-zero body; otherwise each entry reserves 14
        // bytes.
        val buffer = if (syncTimes.isEmpty()) {
            ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
        } else {
            ByteBuffer.allocate(syncTimes.size * 14)
                .order(ByteOrder.LITTLE_ENDIAN)
        }

        syncTimes.forEach { syncTime ->
            calendar.timeInMillis = syncTime.startTime
            val startYear = calendar[Calendar.YEAR]
            val startMonth = calendar[Calendar.MONTH] + 1
            val startDay = calendar[Calendar.DAY_OF_MONTH]
            val startHour = calendar[Calendar.HOUR_OF_DAY]
            val startMinute = calendar[Calendar.MINUTE]
            val startSecond = calendar[Calendar.SECOND]

            calendar.timeInMillis = syncTime.endTime
            val endYear = calendar[Calendar.YEAR]
            val endMonth = calendar[Calendar.MONTH] + 1
            val endDay = calendar[Calendar.DAY_OF_MONTH]
            val endHour = calendar[Calendar.HOUR_OF_DAY]
            val endMinute = calendar[Calendar.MINUTE]
            val endSecond = calendar[Calendar.SECOND]

            // Entries pack one after another with no gaps. A zero start or end time writes only 7
            // bytes, which shifts every later entry forward and leaves zeros at the end of the
            // buffer.
            if (syncTime.startTime != 0L) {
                buffer.putShort(startYear.toShort())
                buffer.put(startMonth.toByte())
                buffer.put(startDay.toByte())
                buffer.put(startHour.toByte())
                buffer.put(startMinute.toByte())
                buffer.put(startSecond.toByte())
            }

            if (syncTime.endTime != 0L) {
                buffer.putShort(endYear.toShort())
                buffer.put(endMonth.toByte())
                buffer.put(endDay.toByte())
                buffer.put(endHour.toByte())
                buffer.put(endMinute.toByte())
                buffer.put(endSecond.toByte())
            }
        }

        payloadPackage.putData(packFourBytes(54, b1, b2), buffer.array())
        return payloadPackage
    }



    /**
     * Returns the raw counter, not the modulo value that was last sent.
     */
    fun getPacketId(): Int {
        return packetId
    }

    /**
     * The next raw packet's id is this value modulo MAX_PACKET_ID.
     */
    fun setPacketId(packetId: Int) {
        this.packetId = packetId
    }
}
