package com.pritezo.fitcloud.sdk.v2.model.settings

import androidx.annotation.IntRange
import androidx.annotation.Size

/**
 * @param[id] 世界时钟设备端不需要填 [0-5]
 * @param[zoneOffsetMillis] 相对于UTC的偏移时间
 * @param[cityName] 需要设备端支持多语言，详见 [setLanguageDatas] 空字符串代表不支持
 */
data class FcWorldClock(
    @IntRange(from = 0, to = 5)
    val id: Int = 0,
    val zoneOffsetMillis: Int,
    @Size(16)
    val cityName: String
)
