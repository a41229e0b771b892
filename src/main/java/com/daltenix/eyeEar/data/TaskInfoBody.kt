/*
 * Carries one optional task identifier, which stays null when not given.
 */
package com.daltenix.eyeEar.data

data class TaskInfoBody(
    val taskId: String? = null
)
