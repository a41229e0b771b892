/*
 * Logs failures from observing the AI chat state as warnings, without further handling.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object AiChatStateErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.w(e, "observeAIChatState")
    }
}
