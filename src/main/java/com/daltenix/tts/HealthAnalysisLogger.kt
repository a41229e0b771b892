/*
 * Writes each result to the debug log under tag burialPoint.
 */
package com.daltenix.tts

import android.util.Log

class HealthAnalysisLogger : (String) -> Unit {
    override fun invoke(result: String) {
        Log.d("burialPoint", "healthAnalysisWithBody: $result")
    }
}
