/*
 * Holds one record with question text and translateResult, and only isFinish has a default
 * (false).
 */
package com.pritezo.aibuds.model

data class AIRecord(
    val isQuestion: Boolean,
    val question: String,
    val isFinish: Boolean = false,
    val translateResult: String,
    val defineIndex: Int
)
