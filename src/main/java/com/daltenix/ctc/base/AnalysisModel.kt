package com.daltenix.ctc.base

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** One row of the analytics (burial point) upload. */
data class AnalysisModel(
    val deviceId: String,
    val mac: String,
    val reqUrl: String,
    val tid: String = "",
    val packName: String = "",
    val platform: String = "android",
    val date: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
)
