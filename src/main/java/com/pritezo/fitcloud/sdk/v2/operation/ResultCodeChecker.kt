/*
 * Checks a reply's first key-data byte as an unsigned status: 0 passes and yields 0, while any
 * other value, e.g. byte -2 read as 254, ends the stream with an ErrorCodeException holding that
 * value.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.operation.TextNotifyOperation.ErrorCodeException
import io.reactivex.rxjava3.functions.Function

internal class ResultCodeChecker : Function<FcProtocolPacket, Int> {
    companion object {
        val instance = ResultCodeChecker()
    }

    override fun apply(t: FcProtocolPacket): Int {
        val keyDataNotNull = t.keyData

        if (keyDataNotNull == null || keyDataNotNull.isEmpty()) {
            throw FcFormatException(t)
        }

        val ack = keyDataNotNull.get(0).toInt() and 0xFF
        // ErrorCodeUnwrapper later turns this exception back into the plain code, which becomes
        // TextNotifyOperation's result.
        if (ack != 0) {
            throw ErrorCodeException(ack)
        }
        return 0
    }
}
