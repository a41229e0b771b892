/*
 * Carries a summary text; isFinish defaults to false and defindId to null.
 */
package com.pritezo.aibuds.model

data class AIRecordSummary(
    val isComplete: Boolean,
    val summary: String,
    var isFinish:Boolean=false,
    var defindId:Int?=null
)
