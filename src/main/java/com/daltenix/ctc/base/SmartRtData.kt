/*
 * Holds the ws list that Gson fills from one rt entry.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartRtData(
    @SerializedName("ws")
    val wsList: List<SmartWsData>
)
