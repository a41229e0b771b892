/*
 * One recognized word with its word type, its language and an optional role tag that defaults to
 * null.
 */
package com.daltenix.ctc.base

import com.google.gson.annotations.SerializedName

data class SmartCwData(
    @SerializedName("w")
    val word: String,
    @SerializedName("wp")
    val wordType: String,//词语类型
    @SerializedName("rl")
    val role: Int? = null,//角色标签
    @SerializedName("lg")
    val language: String
)
