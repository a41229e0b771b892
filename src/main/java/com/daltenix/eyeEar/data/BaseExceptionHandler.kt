/*
 * Prints an exception's stack trace and logs it as an error through LogUtils.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.utils.LogUtils

object BaseExceptionHandler {
    fun onException(e: Exception) {
        e.printStackTrace()
        LogUtils.log(e.stackTraceToString(), err = true)
    }
}
