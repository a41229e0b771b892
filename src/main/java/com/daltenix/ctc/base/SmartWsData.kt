/*
 * Gson-mapped word entry: its cw list plus begin and end times from the wb and we keys.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartWsData(
    @SerializedName("cw")
    val cwList: List<SmartCwData>,
    @SerializedName("wb")
    val wordBeginTime: Int,
    @SerializedName("we")
    val wordEndTime: Int,
)
