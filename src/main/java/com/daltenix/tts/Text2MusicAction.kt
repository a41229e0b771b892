/*
 * Forwards a text-to-music request and its optional callback to the shared Audio2TextClient.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.Text2MusicBody

suspend fun text2MusicAction(
    text2MusicBody: Text2MusicBody,
    callback: ((String) -> Unit)?
) {
    Audio2TextClient.getInstance().text2Music(text2MusicBody, callback)
}
