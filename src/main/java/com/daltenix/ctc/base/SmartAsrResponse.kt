/*
 * The top-level recognition message; Gson uses SerializedName to map the short JSON keys, such as
 * msg_type and res_type, onto these fields.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartAsrResponse(
    // 消息类型
    @SerializedName("msg_type")
    val msgType: String,

    // 识别结果返回类型
    @SerializedName("res_type")
    val resType: String,

    // 解析后的核心结果数据
    @SerializedName("data")
    val data: SmartAsrData
)
