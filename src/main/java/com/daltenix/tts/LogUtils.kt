/*
 * Provides debug logging behind a flag, plus aliases that build analytics rows through
 * EventTracker.
 */
package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.AnalysisModel

object LogUtils {
    /** Set by CtHelper.setLogcatEnable. */
    @Volatile
    var enabled = false

    fun log(msg: String?, tag: String = "CtHelper") {
        // Null or empty messages are never logged, even when logging is enabled.
        if (!enabled || msg.isNullOrEmpty()) return
        Log.d(tag, msg)
    }

    fun logWithTag(msg: String?, tag: String) = log(msg, tag)

    /**
     * Does the same as logWithTag.
     */
    fun logTagged(msg: String?, tag: String) = log(msg, tag)

    fun buildModel(name: String, tid: String): AnalysisModel = EventTracker.track(name, tid)

    fun createModel(name: String, tid: String): AnalysisModel = EventTracker.track(name, tid)
}
