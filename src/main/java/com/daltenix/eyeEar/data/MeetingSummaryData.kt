package com.daltenix.eyeEar.data

/** status: 1 while the summary is being made, 2 once it is done. */
data class MeetingSummaryData(
    val taskId: String? = null,
    val status: Int? = null,
    val resultTxt: String? = null,
)
