/*
 * Logs AI chat data stream errors as warnings; nothing else reacts to them.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object AiChatDataErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.w(error, "aiChatResult error")
    }
}
