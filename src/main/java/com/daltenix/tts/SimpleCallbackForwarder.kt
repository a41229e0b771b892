/*
 * Adapts an ISimpleCallback into a string function, passing each result to onSuccess.
 */
package com.daltenix.tts

import com.daltenix.ctc.interfaces.ISimpleCallback

class SimpleCallbackForwarder(private val callback: ISimpleCallback) : (String) -> Unit {
    override fun invoke(result: String) {
        callback.onSuccess(result)
    }
}
