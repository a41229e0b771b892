/*
 * Handles a failed chat session stream by logging the failure with its error code and elapsed
 * time, then pushing the code to the Flutter toast error sink.
 */
package com.pritezo.aibuds

import android.os.SystemClock
import com.pritezo.aikit.exception.AiOperationException
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal class AiChatResultErrorConsumer(
    private val traceId: String,
    private val startedAt: Long,
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors that are not AiOperationException use Int.MIN_VALUE as the code, both in the log
        // and in the toast event.
        val code = (it as? AiOperationException)?.errCode ?: Int.MIN_VALUE
        Timber.tag("AIChatStartup").i(
            "startupId=$traceId stage=chat_session result=failed errorCode=$code " +
                "nativeElapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
        )
        Timber.w(it, "chat error")
        if (it is AiOperationException) {
            MyApplication.toastErrorEvent?.success(it.errCode)
        } else {
            MyApplication.toastErrorEvent?.success(Int.MIN_VALUE)
        }
    }
}
