/*
 * When run, passes the body and callback to text2AudioSilky on the Audio2TextClient singleton.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.Text2AudioSilkyBody

class Text2AudioSilkyRunner(
    private val body: Text2AudioSilkyBody,
    private val callback: ((String) -> Unit)
) {

    suspend fun run() {
        Audio2TextClient.getInstance().text2AudioSilky(body, callback)
    }
}
