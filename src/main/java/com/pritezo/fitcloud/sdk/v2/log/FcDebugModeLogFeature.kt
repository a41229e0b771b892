package com.pritezo.fitcloud.sdk.v2.log

import io.reactivex.rxjava3.core.Flowable

/** The watch's debug log, streamed while the transfer runs. */
interface FcDebugModeLogFeature {
    /** The log of the running transfer; replaced by each start. */
    var flowable: Flowable<FcDebugLogData>?

    fun startLogTransfer()

    fun stopLogTransfer()
}
