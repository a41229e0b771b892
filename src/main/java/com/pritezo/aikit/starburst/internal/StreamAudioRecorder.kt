/*
 * Adds the caller's state listener on start and tells it recording started; on stop tells it
 * recording stopped, then removes it.
 */
package com.pritezo.aikit.starburst.internal

import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

/**
 * Registers the given RecorderStateListener on start and signals start/stop to it.
 */
internal class StreamAudioRecorder : BaseAudioRecorder() {

    /**
     * Null before the first start and after each stop.
     */
    private var recorderStateListener: IBaseAudioRecorder.RecorderStateListener? = null

    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener) {
        super.startRecording(recorderStateListener)
        addRecorderStateListener(recorderStateListener)
        notifyStarted()
        // Kept so that stopRecording can remove the same listener that this start added.
        this.recorderStateListener = recorderStateListener
    }

    override fun stopRecording() {
        super.stopRecording()
        notifyStopped()
        recorderStateListener?.let { removeRecorderStateListener(it) }
        recorderStateListener = null
    }
}
