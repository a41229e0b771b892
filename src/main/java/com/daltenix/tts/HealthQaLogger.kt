/*
 * Logs each result string at debug level under the burialPoint tag.
 */
package com.daltenix.tts

import android.util.Log

object HealthQaLogger : (String) -> Unit {
    override fun invoke(result: String) {
        Log.d("burialPoint", "healthQAWithBody: $result")
    }
}
