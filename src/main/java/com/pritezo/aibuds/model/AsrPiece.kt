/*
 * Gson maps the JSON keys start_time and end_time onto startTime and endTime, alongside the text
 * and its additions.
 */
package com.pritezo.aibuds.model

import com.google.gson.annotations.SerializedName

data class AsrPiece(
    val text: String,
    @SerializedName("start_time")
    val startTime: Long,
    @SerializedName("end_time")
    val endTime: Long,
    val additions: AsrAdditions
)
