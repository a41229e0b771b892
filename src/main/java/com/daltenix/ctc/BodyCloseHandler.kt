package com.daltenix.ctc

import com.daltenix.tts.closeQuietly
import okhttp3.ResponseBody

/** Closes a streamed body when its job completes or is cancelled, which unblocks a pending read. */
class BodyCloseHandler(private val body: ResponseBody) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        body.closeQuietly()
    }
}
