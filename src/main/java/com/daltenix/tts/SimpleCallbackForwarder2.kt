/*
 * Adapts an ISimpleCallback to a string function by handing each result to its onSuccess.
 */
package com.daltenix.tts

import com.daltenix.ctc.interfaces.ISimpleCallback

class SimpleCallbackForwarder2(private val callback: ISimpleCallback) : (String) -> Unit {
    override fun invoke(result: String) {
        callback.onSuccess(result)
    }
}
