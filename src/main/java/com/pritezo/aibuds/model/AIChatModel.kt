/*
 * Holds one dialog's mutable question, answer, status flags and request identifiers.
 */
package com.pritezo.aibuds.model

/**
 * Only dialogId is required, and isSuccess alone defaults to true.
 */
data class AIChatModel(
    var dialogId: Int,
    var question: String? = null,
    var answer: String? = null,
    var isFinish: Boolean = false,
    var type: Int = 0,
    var isSuccess: Boolean = true,
    var intentType: String? = null,
    var sessionId: String? = null,
    var requestId: String? = null,
    var minimumBatteryPercent: Int? = null,
)
