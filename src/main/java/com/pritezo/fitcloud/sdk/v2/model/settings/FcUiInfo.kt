package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * @param[uiNum] 表盘ID
 * @param[uiSerial] 表盘系列号，用于定制属性的区分
 * @param[styleIndex] 属性
 */
data class FcUiInfo(
    val uiNum: Int,
    val uiSerial: Int,
    val styleIndex: Int = 0
)
