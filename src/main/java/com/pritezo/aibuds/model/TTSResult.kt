/*
 * Pairs a data string with an isFinish flag that defaults to false and, being var, can change
 * after construction, which also changes equals and hashCode.
 */
package com.pritezo.aibuds.model

data class TTSResult(val data: String, var isFinish: Boolean = false)
