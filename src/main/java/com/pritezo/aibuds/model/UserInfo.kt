/*
 * Holds one user's id, nickname and mobile number as plain strings.
 */
package com.pritezo.aibuds.model

data class UserInfo(
    val user_id: String,
    val nickname: String,
    val mobile: String
)
