/*
 * Builds, parses and OTA-wraps TBUI dial images whose tables sit at the fixed offsets in
 * FcDialBinGraph. encode writes the MAGIC64 header, the Info block, then the control, image-index
 * and font tables into fixed slots. It appends 4-byte-aligned image bodies from IMAGE_DATA_OFFSET
 * and ends with the ASCII tail. otaWrap puts an OTA header before that data, with one item at
 * 0x400 and a CRC16 over the TBUI bytes. decode and otaUnwrap check the same layout in reverse,
 * and parseDialId only locates a header and reads its dial id. resolvePreviewId is shared by
 * encode, decode and the previewId property.
 */
package com.pritezo.wearkit.apis.util.dial.bin

import com.pritezo.wearkit.base.ota.internal.file.OtaFileHeader
import com.pritezo.wearkit.base.ota.internal.file.OtaItemInfo
import com.pritezo.wearkit.base.utils.CRCUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * TBUI 表盘二进制容器。
 *
 * 结构：固定段（MAGIC64 + Info96 + 控件 + 图片索引 + 字体）+ 图片数据区 + `TBUI` 尾标；
 * 可编码/解码裸 TBUI 数据，也可加上或拆掉 OTA 头。
 * 本类也包含 [parseDialId]，给装载前 dial-id 比对用。
 *
 * **编码约束**：
 * - 控件 ≤ 100，图片 ≤ 2048，字体 ≤ 32
 * - 必须存在 `ICON/PREVIEW` 控件，且 Info 中的 previewId 与该控件 resourceId 一致
 * - 每个 BMP 4 字节对齐，图片 ID 唯一
 */
class FcDialBin(
    val header: FcDialHeader,
    val controls: List<FcDialControl>,
    val images: List<FcDialImage>,
    val fonts: List<FcDialFont>,
) {
    /** 预览控件 resourceId（与 Info.previewId 必须一致） */
    val previewId: Int
        get() = resolvePreviewId(controls)

    /** 编码成裸 TBUI `.bin`（不带 OTA 外壳） */
    fun encode(): ByteArray {
        // Positions are computed as table offset plus index times record size, so a count above a
        // table's capacity would write into the next table's region.
        require(controls.size <= FcDialBinGraph.CONTROL_MAX_COUNT) { "控件数量超过 ${FcDialBinGraph.CONTROL_MAX_COUNT}" }
        require(images.size <= FcDialBinGraph.IMAGE_INDEX_MAX_COUNT) { "图片数量超过 ${FcDialBinGraph.IMAGE_INDEX_MAX_COUNT}" }
        require(fonts.size <= FcDialBinGraph.FONT_INDEX_MAX_COUNT) { "字体数量超过 ${FcDialBinGraph.FONT_INDEX_MAX_COUNT}" }

        val imageIds = images.map { it.id }
        require(imageIds.distinct().size == imageIds.size) { "图片 ID 重复" }
        // Throws IllegalArgumentException when there is no ICON/PREVIEW control or more than one,
        // and the resolved id must also be one of the image ids.
        val previewTarget = resolvePreviewId(controls)
        require(previewTarget in imageIds) { "预览图 ID 不存在" }

        // 计算各图片数据的地址（4 字节对齐）
        var fileSize = FcDialBinGraph.IMAGE_DATA_OFFSET
        // Example: bodies of 5 and 8 bytes land at 0x9d20 and 0x9d28, fileSize ends at 0x9d30 and
        // totalSize is 0x9d34.
        val addresses = ArrayList<Int>(images.size)
        images.forEach {
            addresses.add(fileSize)
            fileSize += align4(it.data.size)
        }
        // 末尾加 4 字节 TBUI 尾标
        val totalSize = fileSize + FcDialBinGraph.TAIL_SIZE

        // ByteBuffer.allocate zero-fills, so alignment padding, unused table slots and skipped
        // Info bytes stay zero, and every multibyte field is little-endian.
        val buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)

        // MAGIC64
        buffer.put(header.encode(fileSize))

        // Info 96 字节
        buffer.position(FcDialBinGraph.INFO_OFFSET)
        // Info field order must match the offsets decode reads: +0 control offset, +4/+6 count and
        // record size, +8/+12/+14 image index, +16/+20 font offset and count, +22/+24 ASCII number
        // parameters, +28 image data offset, +32 preview id.
        buffer.putInt(FcDialBinGraph.CONTROL_OFFSET)
        buffer.putShort(controls.size.toShort())
        buffer.putShort(FcDialBinGraph.CONTROL_PER_SIZE.toShort())
        buffer.putInt(FcDialBinGraph.IMAGE_INDEX_OFFSET)
        buffer.putShort(images.size.toShort())
        buffer.putShort(FcDialBinGraph.IMAGE_INDEX_PER_SIZE.toShort())
        buffer.putInt(FcDialBinGraph.FONT_INDEX_OFFSET)
        buffer.putShort(fonts.size.toShort())
        buffer.putShort(FcDialBinGraph.ASCII_NUMBER_MAX_COUNT.toShort())
        buffer.putShort(FcDialBinGraph.ASCII_NUMBER_PER_SIZE.toShort())
        buffer.putShort(0)
        buffer.putInt(FcDialBinGraph.IMAGE_DATA_OFFSET)
        // The preview id is stored as 16 bits and decode reads it back unsigned.
        buffer.putShort(previewTarget.toShort())
        buffer.put(0); buffer.put(0)

        // 控件
        controls.forEachIndexed { i, c ->
            buffer.position(FcDialBinGraph.CONTROL_OFFSET + i * FcDialBinGraph.CONTROL_PER_SIZE)
            // The position is reset for each record, so each starts at its own fixed slot whatever
            // the previous put wrote.
            buffer.put(c.encode(i))
        }
        // 图片索引 + body
        images.forEachIndexed { i, img ->
            buffer.position(FcDialBinGraph.IMAGE_INDEX_OFFSET + i * FcDialBinGraph.IMAGE_INDEX_PER_SIZE)
            // Each index entry records the address computed above, which is where its body is then
            // written.
            buffer.put(img.encodeIndex(addresses[i]))
            buffer.position(addresses[i])
            buffer.put(img.data)
        }
        // 字体
        fonts.forEachIndexed { i, f ->
            buffer.position(FcDialBinGraph.FONT_INDEX_OFFSET + i * FcDialBinGraph.FONT_INDEX_PER_SIZE)
            buffer.put(f.encode())
        }
        // 末尾 TBUI 尾标
        buffer.position(fileSize)
        // The tail starts at fileSize, the same value passed to header.encode and checked by
        // decode as total length minus 4.
        buffer.put(FcDialBinGraph.MAGIC.toByteArray(Charsets.US_ASCII))

        return buffer.array()
    }

    /**
     * 把 TBUI 裸 .bin 加上 OTA 头：OTA 头 + TBUI 数据，
     * 唯一的文件条目从 [DIAL_HEADER_LIMIT] 开始，CRC16 覆盖整个 TBUI 数据。
     */
    fun otaWrap(productId: Int = 0): ByteArray {
        // The OTA CRC and the item size both describe exactly these encoded bytes.
        val tbui = encode()
        val filePart = "gui_dial_binfile_app_${header.dialId}_${header.version}_ota.bin"
        // allLength counts the 0x400 header area plus the TBUI data, and the item declares the
        // data at offset 0x400.
        val otaMagic = OtaFileHeader(
            productId = productId,
            allLength = DIAL_HEADER_LIMIT + tbui.size,
            allCrc = CRCUtil.calcCrc16Buypass(tbui),
            items = listOf(
                OtaItemInfo(5, 2, 0, DIAL_HEADER_LIMIT, tbui.size, 0, header.version, filePart)
            ),
        )
        // otaUnwrap requires allLength to equal the whole array size, so this only round-trips
        // when the header encoding occupies exactly DIAL_HEADER_LIMIT bytes.
        return otaMagic.encode() + tbui
    }

    companion object {
        /** OTA 头长度，TBUI 数据从此偏移开始。 */
        private const val DIAL_HEADER_LIMIT = 0x400

        /** 查找 TBUI 头时最后尝试的偏移。 */
        const val FALLBACK_HEADER_OFFSET = DIAL_HEADER_LIMIT + 0x200

        /** 解析裸 TBUI 表盘数据，格式不符时抛出 [IllegalArgumentException]。 */
        fun decode(tbuiBytes: ByteArray): FcDialBin {
            // The minimum is 0x40 + 0x60 + 4 = 164 bytes: header, Info and tail.
            require(tbuiBytes.size >= MIN_TBUI_SIZE) { "表盘体过短: ${tbuiBytes.size}" }
            // Tail
            require(String(tbuiBytes, tbuiBytes.size - 4, 4, Charsets.US_ASCII) == FcDialBinGraph.MAGIC) { "缺少 TBUI 尾标" }
            val buffer = ByteBuffer.wrap(tbuiBytes).order(ByteOrder.LITTLE_ENDIAN)
            // MAGIC64 中的长度字段需等于总长-4
            val fileSize = buffer.getInt(MAGIC64_SIZE_FIELD)
            // Example: a 0x9d34-byte input must carry 0x9d30 in this field.
            require(fileSize == tbuiBytes.size - FcDialBinGraph.TAIL_SIZE) { "表盘体长度不匹配" }

            val header = FcDialHeader.decode(tbuiBytes, FcDialBinGraph.HEADER_OFFSET)
            // Info 区：各段偏移、数量与记录大小
            val ctrlOffset = buffer.getInt(FcDialBinGraph.INFO_OFFSET + 0)
            // Counts and sizes are 16-bit fields masked to read them as unsigned.
            val ctrlCount = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 4).toInt() and 0xFFFF
            val ctrlPerSize = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 6).toInt() and 0xFFFF
            val imgIdxOffset = buffer.getInt(FcDialBinGraph.INFO_OFFSET + 8)
            val imgCount = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 12).toInt() and 0xFFFF
            val imgIdxPerSize = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 14).toInt() and 0xFFFF
            val fontIdxOffset = buffer.getInt(FcDialBinGraph.INFO_OFFSET + 16)
            val fontCount = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 20).toInt() and 0xFFFF
            // +22..+27 为 ASCII 数字参数与保留位，不读取
            val imageFileOffset = buffer.getInt(FcDialBinGraph.INFO_OFFSET + 28)
            val previewId = buffer.getShort(FcDialBinGraph.INFO_OFFSET + 32).toInt() and 0xFFFF

            // Tables are read from the constants, so any header offset other than the fixed layout
            // is rejected rather than followed.
            require(ctrlOffset == FcDialBinGraph.CONTROL_OFFSET) { "控件区偏移不匹配" }
            require(imgIdxOffset == FcDialBinGraph.IMAGE_INDEX_OFFSET) { "图片索引偏移不匹配" }
            require(fontIdxOffset == FcDialBinGraph.FONT_INDEX_OFFSET) { "字体索引偏移不匹配" }
            require(imageFileOffset == FcDialBinGraph.IMAGE_DATA_OFFSET) { "图片数据偏移不匹配" }

            // 控件 size + 图片索引 size 是固定常量，与头不一致时拒绝解析。
            require(ctrlPerSize == FcDialBinGraph.CONTROL_PER_SIZE) { "控件记录大小不匹配: $ctrlPerSize" }
            require(imgIdxPerSize == FcDialBinGraph.IMAGE_INDEX_PER_SIZE) { "图片索引大小不匹配: $imgIdxPerSize" }
            require(ctrlCount <= FcDialBinGraph.CONTROL_MAX_COUNT) { "控件数量超过 ${FcDialBinGraph.CONTROL_MAX_COUNT}: $ctrlCount" }
            require(imgCount <= FcDialBinGraph.IMAGE_INDEX_MAX_COUNT) { "图片数量超过 ${FcDialBinGraph.IMAGE_INDEX_MAX_COUNT}: $imgCount" }
            require(fontCount <= FcDialBinGraph.FONT_INDEX_MAX_COUNT) { "字体数量超过 ${FcDialBinGraph.FONT_INDEX_MAX_COUNT}: $fontCount" }

            val controls = List(ctrlCount) { i ->
                FcDialControl.decode(tbuiBytes, FcDialBinGraph.CONTROL_OFFSET + i * ctrlPerSize)
            }
            // The preview control must exist, be unique, and agree with the Info preview id, as
            // encode requires.
            require(resolvePreviewId(controls) == previewId) { "Info.previewId 与预览控件 resourceId 不一致" }

            val imgIndices = List(imgCount) { i ->
                FcDialImage.decodeIndex(tbuiBytes, FcDialBinGraph.IMAGE_INDEX_OFFSET + i * imgIdxPerSize)
            }.apply {
                // Addresses must not fall below the data region and must be strictly increasing;
                // with zero images both checks are skipped.
                zipWithNext().forEach { (current, next) ->
                    require(current.dataAddress >= FcDialBinGraph.IMAGE_DATA_OFFSET && current.dataAddress < next.dataAddress) { "图片资源地址无效" }
                }
                lastOrNull()?.let { last ->
                    require(last.dataAddress in FcDialBinGraph.IMAGE_DATA_OFFSET until fileSize) { "图片资源地址越界" }
                }
            }
            val images = imgIndices.mapIndexed { i, idx ->
                val nextAddr = if (i + 1 < imgIndices.size) imgIndices[i + 1].dataAddress else fileSize
                FcDialImage.decode(tbuiBytes, FcDialBinGraph.IMAGE_INDEX_OFFSET + i * imgIdxPerSize, nextAddr)
            }

            // Only the count comes from Info, and fonts are read from fixed 384-byte slots.
            val fonts = List(fontCount) { i ->
                FcDialFont.decode(tbuiBytes, FcDialBinGraph.FONT_INDEX_OFFSET + i * FcDialBinGraph.FONT_INDEX_PER_SIZE)
            }

            return FcDialBin(header, controls, images, fonts)
        }

        /** 拆掉 OTA 头并解析其中的 TBUI 数据，格式不符时抛出 [IllegalArgumentException]。 */
        fun otaUnwrap(otaBytes: ByteArray): FcDialBin {
            // A null result means no OTA header could be parsed, and it becomes the same exception
            // type as the other checks.
            val otaHeader = OtaFileHeader.decode(otaBytes)
                ?: throw IllegalArgumentException("缺少或无法解析 ACME OTA 头")
            // The declared total length must equal the array length exactly.
            require(otaHeader.allLength == otaBytes.size) { "OTA 文件长度不匹配" }
            require(otaHeader.items.isNotEmpty()) { "OTA 无文件条目" }

            // Only the first item is used, and it must cover everything from 0x400 to the end.
            val entry = otaHeader.items.first()
            require(entry.offset == DIAL_HEADER_LIMIT) { "OTA 条目偏移不匹配" }
            require(entry.size == otaBytes.size - DIAL_HEADER_LIMIT) { "OTA 条目长度不匹配" }

            // OTA 头的 CRC16 覆盖整个条目数据
            val payload = otaBytes.copyOfRange(entry.offset, entry.offset + entry.size)
            // CRC16 Buypass over the payload must match the header's allCrc before any TBUI
            // parsing.
            require(CRCUtil.calcCrc16Buypass(payload) == otaHeader.allCrc) { "OTA CRC 不匹配" }

            return decode(payload)
        }

        /** 取 dial-id（供装载前比对；兼容 OTA 外壳和裸镜像）。 */
        fun parseDialId(bytes: ByteArray): Int {
            // Only the header is decoded here, so no tail, length or CRC check applies.
            return FcDialHeader.decode(bytes, findHeaderOffset(bytes)).dialId
        }

        /** 取唯一的 ICON/PREVIEW 控件的 resourceId，没有或不唯一时抛出异常。 */
        fun resolvePreviewId(controls: List<FcDialControl>): Int {
            // controlType 6 = ICON，subType 1 = PREVIEW
            val preview = controls.singleOrNull {
                // singleOrNull gives null both when no control matches and when several do, so
                // both cases throw the same exception.
                it.controlType == 6 && it.subType == 1
            } ?: throw IllegalArgumentException("缺少预览控件 (ICON/PREVIEW)")
            return preview.resourceId
        }

        private fun readAscii(bytes: ByteArray, offset: Int, length: Int): String =
            String(bytes, offset, length, Charsets.US_ASCII)

        /** 依次尝试 OTA 首条目偏移、0、0x400、0x600 处的 TBUI 头。 */
        private fun findHeaderOffset(bytes: ByteArray): Int {
            // The first OTA item's offset is used only when a TBUI header is found there;
            // otherwise the offsets 0, 0x400 and 0x600 are tried in that order.
            OtaFileHeader.decode(bytes)?.items?.firstOrNull()?.offset
                ?.takeIf { hasMagicAt(bytes, it) }
                ?.let { return it }
            if (hasMagicAt(bytes, FcDialBinGraph.HEADER_OFFSET)) return FcDialBinGraph.HEADER_OFFSET
            if (hasMagicAt(bytes, DIAL_HEADER_LIMIT)) return DIAL_HEADER_LIMIT
            require(hasMagicAt(bytes, FALLBACK_HEADER_OFFSET)) { "缺少 TBUI 头" }
            return FALLBACK_HEADER_OFFSET
        }

        /**
         * A full 64-byte header must fit before the 4 magic bytes are compared, so short arrays
         * return false instead of throwing.
         */
        private fun hasMagicAt(bytes: ByteArray, offset: Int) =
            offset + FcDialBinGraph.HEADER_SIZE <= bytes.size &&
                String(bytes, offset, 4, Charsets.US_ASCII) == FcDialBinGraph.MAGIC

        /** MAGIC64 头内长度字段的偏移。 */
        private const val MAGIC64_SIZE_FIELD = 12
        /** 最小 TBUI 长度 = MAGIC + Info + tail，控件/图片按 0 计。 */
        private const val MIN_TBUI_SIZE =
            FcDialBinGraph.INFO_OFFSET + FcDialBinGraph.INFO_SIZE + FcDialBinGraph.TAIL_SIZE

        /**
         * Rounds up to a multiple of 4: 5 gives 8, 8 stays 8, 0 stays 0.
         */
        private fun align4(value: Int): Int = (value + 3) and (-4)
    }
}
