package com.daltenix.tts

import com.daltenix.ctc.base.AnalysisModel

object EventTracker {
    /** One analytics row for the call name and its request id, from the current device record. */
    fun track(name: String, tid: String): AnalysisModel {
        val key = AppContainer.getInstance().getCachedKeyResult()
        return AnalysisModel(key.deviceId, key.mac, name, tid, AppInfo.getAppPackageName())
    }
}
