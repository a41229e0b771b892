/*
 * Holds three numeric failure codes and a helper that routes exceptions from a block.
 */
package com.daltenix.eyeEar.data

const val FAIL_CODE_90000 = 90000
const val FAIL_CODE_90001 = 90001
const val FAIL_CODE_90002 = 90002

inline fun tryCatch(
    onError: (e: Exception) -> Unit = { BaseExceptionHandler.onException(e = it) },
    block: () -> Unit
) {
    try {
        block()
    } catch (e: Exception) {
        onError(e)
    }
}
