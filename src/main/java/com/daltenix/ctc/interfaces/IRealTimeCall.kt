/*
 * Receives realtime events: readiness with a CtHelper, result strings, and closing.
 */
package com.daltenix.ctc.interfaces

import com.daltenix.tts.CtHelper

interface IRealTimeCall {
    fun onReady(helper: CtHelper)

    fun onResult(data: String)

    fun onClose()
}
