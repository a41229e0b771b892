package com.pritezo.wearkit.apis.util.dial.bin

/**
 * TBUI 表盘二进制格式常量。
 *
 * MAGIC 固定 `TBUI`，结构：固定段 + 控件 + 图片索引 + 字体 + 图片数据区 + 尾标。
 */
object FcDialBinGraph {
    // MAGIC64 总是从段起始算起。
    const val MAGIC = "TBUI"

    // ---- 文件级偏移 ----
    // 文件结构：[MAGIC64 64] [Info 96] [控件 3200] [图片索引 24576] [字体 12288] [图片数据区...]
    // 图片数据区起始偏移另记在 Info.imageFile 里（=0x9d20）。
    const val HEADER_OFFSET = 0
    /** MAGIC64 头大小。 */
    const val HEADER_SIZE = 0x40
    /** Info 起始：MAGIC64 之后。 */
    const val INFO_OFFSET = HEADER_OFFSET + HEADER_SIZE
    const val INFO_SIZE = 0x60
    const val CONTROL_OFFSET = INFO_OFFSET + INFO_SIZE          // 0xa0
    const val CONTROL_MAX_COUNT = 100
    const val CONTROL_PER_SIZE = 32
    /**
     * Each region is sized for its maximum count whatever the actual count, so offsets never
     * shift: 0xa0 + 100 × 32 = 0xd20.
     */
    const val IMAGE_INDEX_OFFSET = CONTROL_OFFSET + CONTROL_MAX_COUNT * CONTROL_PER_SIZE  // 0xd20
    const val IMAGE_INDEX_MAX_COUNT = 2048
    const val IMAGE_INDEX_PER_SIZE = 12
    /**
     * 0xd20 + 2048 × 12 = 0x6d20.
     */
    const val FONT_INDEX_OFFSET = IMAGE_INDEX_OFFSET + IMAGE_INDEX_MAX_COUNT * IMAGE_INDEX_PER_SIZE  // 0x6d20
    const val FONT_INDEX_MAX_COUNT = 32
    const val FONT_INDEX_PER_SIZE = 384
    /**
     * 0x6d20 + 32 × 384 = 0x9d20.
     */
    const val IMAGE_DATA_OFFSET = FONT_INDEX_OFFSET + FONT_INDEX_MAX_COUNT * FONT_INDEX_PER_SIZE  // 0x9d20

    const val ASCII_NUMBER_PER_SIZE = 4
    /**
     * These values are written only into Info; the layout reserves no region for them.
     */
    const val ASCII_NUMBER_MAX_COUNT = 96

    /** 文件级尾标 `TBUI`（4 字节）。 */
    const val TAIL_SIZE = 4
}
