/*
 * Registration result in which every field is nullable, with a HoinetUserResult payload in data.
 */
package com.daltenix.eyeEar.data

data class RegisterResult(
    val code: Int?,
    val success: Boolean?,
    val data: HoinetUserResult?,
    val message: String?,
    val timestamp: Long?
)
