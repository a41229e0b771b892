/*
 * Logs each translate-with-body result at debug level under the burialPoint tag.
 */
package com.daltenix.tts

import android.util.Log

object TranslateWithBodyLogger : (String) -> Unit {
    override fun invoke(result: String) {
        Log.d("burialPoint", "translateWithBody: $result")
    }
}
