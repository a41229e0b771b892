package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

/** A chat request sent through the relay (/thirdReq). */
data class NetChatBody(
    @SerializedName("requestId") val UUID: String?,
    val type: Int,
    @SerializedName("param") val body: ChatRequestBody.Oversea,
) {
    val requestId: String? get() = UUID
    val param: ChatRequestBody.Oversea get() = body
}
