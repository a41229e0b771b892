/*
 * Holds one transfer task's state; every field except taskId defaults to zero or null.
 */
package com.pritezo.aibuds.model

data class WifiFileTransModel(
    val taskId: String,
    val status: Int = 0,
    val currentFile: Int = 0,
    val totalFiles: Int = 0,
    val progress: Int = 0,
    val speed: Double = 0.0,
    val filePath: String? = null,
    val downloadedFiles: List<String>? = null,
    val error: String? = null
)
