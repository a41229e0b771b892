/*
 * Serializable token result; every field has a default, so decoding still succeeds when a key is
 * missing.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountTokenResult(
    val refresh_token: String = "", //硬件账号相关参数
    val expires_in: Int = 0,
    val session_key: String = "",
    val access_token: String = "", //获取到的硬件授权码
    val scope: String = "",
    val session_secret: String = "",
    val expires_time: Long = 0
)
