/*
 * Immutable result record holding a status code, message, two ids, error text, text, summary and a
 * list of AsrPiece values.
 */
package com.pritezo.aibuds.model

data class FileAsr (
    val code: Int,
    val msg: String,
    val taskId: String,
    val requestId: String,
    val error: String,
    val text: String,
    val summary: String,
    val pieces: List<AsrPiece>
)
