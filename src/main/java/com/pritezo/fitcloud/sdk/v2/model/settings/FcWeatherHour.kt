package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * 逐小时天气信息
 *
 * @param[timestamp] 时间戳(秒)
 * @param[weatherCode] 见 [FcWeatherCode]
 * @param[temperature] 温度
 * @param[windForce] 风力等级 0-12, 0如果不知道填0
 * @param[ultraviolet] 紫外线等级, 数字范围[0-15]
 * @param[visibilityMeters] 能见度(米)
 * @param[airQuality] 空气质量 [0-255], 0表示未知, 100以内为优, 200以内为良, 其他为差
 * @param[humidity] 湿度 [0-100]
 */
data class FcWeatherHour(
    val timestamp: Long,
    @FcWeatherCode
    val weatherCode: Int,
    val temperature: Int,
    val windForce: Int = 0,
    val ultraviolet: Int = 0,
    val visibilityMeters: Int = 0,
    val airQuality: Int = 0,
    val humidity: Int = 0
)
