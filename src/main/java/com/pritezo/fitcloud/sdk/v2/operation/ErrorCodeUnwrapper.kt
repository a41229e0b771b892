/*
 * Turns a stream error into a normal result for onErrorReturn: an ErrorCodeException yields its
 * device code, any other Exception is rethrown, and a Throwable that is not an Exception is
 * wrapped in a new Exception first.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.v2.operation.TextNotifyOperation.ErrorCodeException
import io.reactivex.rxjava3.functions.Function

internal class ErrorCodeUnwrapper : Function<Throwable, Int> {
    companion object {
        val instance = ErrorCodeUnwrapper()
    }

    @Throws(Throwable::class)
    override fun apply(t: Throwable): Int {
        if (t is ErrorCodeException) {
            return t.code
        }

        if (t !is Exception) {
            throw Exception(t)
        }

        throw t
    }
}
