/*
 * One recognition segment read by Gson: its segment number, the nested result content, and a flag
 * for whether it is final.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartAsrData(
    // 从外层data对象获取序列号
    @SerializedName("seg_id")
    val segId: Int,

    // 结果内容，包含rt/ws/cw/w的嵌套结构解析
    @SerializedName("cn")
    val cn: SmartCnData,

    // 最终结果标志
    @SerializedName("ls")
    val isFinal: Boolean
)
