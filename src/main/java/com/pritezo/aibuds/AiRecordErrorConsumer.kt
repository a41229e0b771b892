/*
 * On a recording stream error, sends the error code to the Flutter toast sink, using Int.MIN_VALUE
 * when it is not an AiOperationException.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aikit.exception.AiOperationException
import io.reactivex.rxjava3.functions.Consumer

internal class AiRecordErrorConsumer(
    private val manager: ABMateManager?,
    private val channel: StarBurstChannel,
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        if (it is AiOperationException) {
            MyApplication.toastErrorEvent?.success(it.errCode)
        } else {
            MyApplication.toastErrorEvent?.success(Int.MIN_VALUE)
        }
        // Then sets the current record type's state to 0 with no-op callbacks; a null manager
        // skips this.
        manager?.setAIRecordState(channel.aiRecordType, 0, {}, {})
    }
}
