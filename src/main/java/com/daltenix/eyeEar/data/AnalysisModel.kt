/*
 * Bundles device identity and a request URL with app defaults into one record.
 */
package com.daltenix.eyeEar.data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The date defaults to the local clock at construction time, formatted as text to the second.
 */
data class AnalysisModel(
    val deviceId: String, //设备唯一id-deviceId
    val mac: String,//mac地址
    val reqUrl: String,//请求的url
    val packName: String = "com.daltenix.eyeEar",//包名
    val params: String = "", //参数
    val extra: String = "",//扩展
    val appversion: String = "ab_1.0.4.49_okhttp5x",//版本
    val patform: String = "android", //平台
    val date: String = LocalDateTime.now()
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
)
