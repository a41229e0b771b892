/*
 * Logs each result at debug level with tag burialPoint and prefix text2AudioInternal.
 */
package com.daltenix.tts

import android.util.Log

class Text2AudioInternalLogger : (String) -> Unit {
    override fun invoke(result: String) {
        Log.d("burialPoint", "text2AudioInternal: $result")
    }
}
