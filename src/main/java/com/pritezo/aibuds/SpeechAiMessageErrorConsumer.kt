/*
 * Logs a failure of the speech AI message stream as a warning; nothing else happens.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object SpeechAiMessageErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.w(error, "observe speech ai message failed")
    }

}
