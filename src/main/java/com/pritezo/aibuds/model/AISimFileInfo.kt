/*
 * Immutable holder of recognized and translated text, both languages, file path and start time.
 */
package com.pritezo.aibuds.model

data class AISimFileInfo(
    val    recognize: String,
    val   translate: String,
    val   filePath: String,
    val   fromLan: String,
    val   targetLan: String,
    val startTime:Long,
)
