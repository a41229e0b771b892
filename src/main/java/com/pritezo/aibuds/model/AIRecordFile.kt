/*
 * Data holder for one record file's metadata, text results and state.
 */
package com.pritezo.aibuds.model

/**
 * Only targetLan and translate have defaults; the mutable fields count toward equals and hashCode.
 */
data class AIRecordFile(
    val fileId: String,
    val userId: String,
    val fileType: Int,
    var fileName: String,
    val fileTime: String,
    var filePath: String,
    val fromLan: String,
    var targetLan: String="",
    var length: Int,
    var recognize: String,
    val aiRecognizeText: String,
    var summary: String,
    var fileState: Int,
    var translate: String=""
)
