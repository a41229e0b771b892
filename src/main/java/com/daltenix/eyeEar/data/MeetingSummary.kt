/*
 * Response wrapper whose two state checks both need code 0, success true and non-null data.
 */
package com.daltenix.eyeEar.data

data class MeetingSummary(
    val code: Int? = null,
    val success: Boolean? = null,
    val data: MeetingSummaryData? = null,
    val message: String? = null,
) {
    /**
     * True only when data.status is 1; any null field makes it false.
     */
    fun isLoading(): Boolean {
        return code == 0 && success == true && data != null && data.status == 1
    }

    /**
     * Same checks as isLoading, but data.status must be 2, so the two never hold at once.
     */
    fun isSuccess(): Boolean {
        return code == 0 && success == true && data != null && data.status == 2
    }
}
