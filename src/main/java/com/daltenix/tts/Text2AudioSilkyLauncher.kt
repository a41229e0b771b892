/*
 * When run, hands the body and result callback to text2AudioSilky on the AppServices singleton.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.Text2AudioSilkyBody

class Text2AudioSilkyLauncher(private val body: Text2AudioSilkyBody, private val callback: (String) -> Unit) {

    suspend fun run() {
        AppServices.getInstance().text2AudioSilky(body, callback)
    }
}
