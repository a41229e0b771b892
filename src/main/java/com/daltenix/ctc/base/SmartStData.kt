/*
 * Holds the rt result list, the begin and end times and the result type read from an st object.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartStData(
    @SerializedName("rt")
    val rtList: List<SmartRtData>,
    @SerializedName("bg")
    val beginTime: Int,
    @SerializedName("type")
    val resultType: String,
    @SerializedName("ed")
    val endTime: Int
)
