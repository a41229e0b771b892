/*
 * Default error callback that prints each exception's stack trace.
 */
package com.daltenix.tts

object ExceptionPrinter : (Exception) -> Unit {

    fun handle(e: Exception) {
        e.printStackTrace()
    }

    override fun invoke(exception: Exception) {
        handle(exception)
    }
}
