/*
 * Carries one recognition result with its file details; isFinish defaults to false and defindId to
 * null.
 */
package com.pritezo.aibuds.model

data class AIRecordInfo(
    val isComplete: Boolean,
    val recognize: String,
    var recognizeLan: String,
    var startTime:Long,
    var fileType:Int,
    var filePath:String,
    var isFinish:Boolean=false,
    var defindId:Int?=null
)
