/*
 * Wraps the st object so that the JSON nested under cn decodes.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartCnData(
    @SerializedName("st")
    val st: SmartStData
)
