package com.daltenix.tts

/**
 * Implements the function type so it can serve as createExceptionHandler's default onError.
 */
object ExceptionPrinter : (Exception) -> Unit {

    fun handle(it: Exception) {
        it.printStackTrace()
    }

    override fun invoke(p1: Exception) {
        handle(p1)
    }
}
