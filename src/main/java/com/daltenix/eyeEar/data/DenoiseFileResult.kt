/*
 * Reports a denoise run: paths, bytes processed and elapsed milliseconds.
 */
package com.daltenix.eyeEar.data

data class DenoiseFileResult(
    val inputPath: String,
    val outputPath: String,
    val processedBytes: Long,
    val elapsedMs: Long
)
