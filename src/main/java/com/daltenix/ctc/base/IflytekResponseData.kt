package com.daltenix.ctc.base

/** One frame of the streamed speech recognition reply. */
data class IflytekResponseData(
    val code: Int = -1,
    val message: String? = null,
    val sid: String? = null,
    val data: Data? = null,
) {
    data class Data(
        val status: Int = 0,
        val result: Result? = null,
    )

    data class Result(
        val text: String = "",
    )
}
