package com.pritezo.fitcloud.sdk.v2.ota

import com.pritezo.wearkit.base.ota.OtaFileType as BaseOtaFileType

/**
 * The commands of the OTA channel. Every packet starts with a 12-byte header: the command (byte 0),
 * the file offset (4-7, little-endian), the CRC-16 of the data (8-9) and the data length (10-11);
 * the data follows. An answer has the command's code with the high bit set.
 */
enum class OtaCommand(val code: Int) {
    OTA_CMD_START(0x01),
    OTA_CMD_HEAD_SYNC(0x02),
    OTA_CMD_DATA_SYNC(0x03),
    OTA_CMD_END(0x04),
    OTA_CMD_ABORT(0x05),
    OTA_CMD_PULL(0x06),
    LOG_CMD_RAM_SYNC_CMD(0x10),
    OTA_CMD_START_ACK(0x81),
    OTA_CMD_HEAD_SYNC_ACK(0x82),
    OTA_CMD_DATA_SYNC_ACK(0x83),
    OTA_CMD_END_ACK(0x84),
    OTA_CMD_ABORT_ACK(0x85),
    OTA_CMD_PULL_ACK(0x86),
    OTA_CMD_OTHER_ERROR_ACK(0x8F),
}

/** The kinds of file the OTA channel moves. */
enum class OtaFileType(val code: Int) {
    OTA_FILE_OPUS_RECORD(BaseOtaFileType.OPUS_RECORD),
}

/** An OTA file read into memory. */
class OtaFile {
    var file: ByteArray? = null

    val bytes: ByteArray? get() = file
}

/** Builds the packets of the OTA channel (see [OtaCommand]). */
object OtaPacketBuilder {

    private const val HEADER_SIZE = 12

    private fun packet(command: OtaCommand, offset: Int, crc: Short, data: ByteArray): ByteArray {
        val packet = ByteArray(HEADER_SIZE + data.size)
        packet[0] = command.code.toByte()
        for (i in 0 until 4) packet[4 + i] = (offset shr (8 * i)).toByte()
        packet[8] = (crc.toInt() and 0xFF).toByte()
        packet[9] = (crc.toInt() shr 8 and 0xFF).toByte()
        packet[10] = (data.size and 0xFF).toByte()
        packet[11] = (data.size shr 8 and 0xFF).toByte()
        System.arraycopy(data, 0, packet, HEADER_SIZE, data.size)
        return packet
    }

    /** Asks to start a transfer of files of [itemType]; the device answers where to resume. */
    fun buildHeadPacket(itemType: Int): ByteArray = packet(OtaCommand.OTA_CMD_START, 0, 0, byteArrayOf(itemType.toByte()))

    /** Sends the file's header. */
    fun buildStartPacket(packageOffset: Int, crc: Short, firstPkgSize: Short, data: ByteArray): ByteArray {
        return packet(OtaCommand.OTA_CMD_HEAD_SYNC, packageOffset, crc, data.copyOf(firstPkgSize.toInt()))
    }

    /** Sends the file's bytes from [offset]. */
    fun buildPacket(offset: Int, crc: Short, dataLen: Short, commandData: ByteArray): ByteArray {
        return packet(OtaCommand.OTA_CMD_DATA_SYNC, offset, crc, commandData.copyOf(dataLen.toInt()))
    }

    fun buildEndPacket(): ByteArray = packet(OtaCommand.OTA_CMD_END, 0, 0, ByteArray(0))

    /** Asks for [readLen] bytes of the device's file [fileName] of [fileType] from [offset]. */
    fun buildPullRequest(fileType: Int, offset: Long, flags: Int, readLen: Int, fileName: String): ByteArray {
        val name = fileName.toByteArray(Charsets.UTF_8)
        val data = ByteArray(7 + name.size)
        data[0] = fileType.toByte()
        data[1] = flags.toByte()
        for (i in 0 until 4) data[2 + i] = (readLen shr (8 * i)).toByte()
        data[6] = name.size.toByte()
        System.arraycopy(name, 0, data, 7, name.size)
        return packet(OtaCommand.OTA_CMD_PULL, offset.toInt(), 0, data)
    }
}
