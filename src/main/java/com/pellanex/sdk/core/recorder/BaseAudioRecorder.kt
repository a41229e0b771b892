/*
 * Keeps listener bookkeeping and VAD/earphone settings for audio recorders; startRecording and
 * stopRecording do nothing here. The fire and notify methods broadcast events to listeners held in
 * copy-on-write sets. The listener passed to startRecording is not stored, so only listeners added
 * with addRecorderStateListener receive notify calls. Settings are volatile, so a write on one
 * thread is visible to others.
 */
package com.pellanex.sdk.core.recorder

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 音频录入基础类，所有音频录入的实现都基于以下几个功能
 */
open class BaseAudioRecorder : IBaseAudioRecorder{

    /**
     * In copy-on-write sets, adding the same listener twice keeps one entry, and a listener may
     * remove itself during a broadcast without breaking iteration.
     */
    private val audioDataFiredListeners = CopyOnWriteArraySet<AudioDataFiredListener>()
    private val recorderStateListeners = CopyOnWriteArraySet<IBaseAudioRecorder.RecorderStateListener>()
    private var vadStateChangeListener: VadStateChangeListener? = null

    @Volatile
    private var energyVadPreFilterEnabled: Boolean = false

    open fun isEnergyVadPreFilterEnabled(): Boolean = energyVadPreFilterEnabled

    @Volatile
    private var energyVadPreFilterMinDb: Int = -45

    open fun getEnergyVadPreFilterMinDb(): Int = energyVadPreFilterMinDb

    @Volatile
    var vadMinSpeechLengthMs: Int = 240
        private set

    @Volatile
    var vadSilenceDetectedLengthMs: Int = 900
        private set

    /**
     * Only one VAD listener is held: setting a new one replaces the old, and passing null removes
     * it.
     */
    fun setOnVadStateChangeListener(vadStateChangeListener: VadStateChangeListener?) {
        this.vadStateChangeListener = vadStateChangeListener
    }

    interface VadStateChangeListener {
        // 当vad状态改变时调用。
        fun onVadStateChanged(isEnabled: Boolean)

        fun onStartVoice()

        fun onEndVoice()
    }

    /**
     * The JVM setter is renamed because the generated setter would clash with
     * setRecoderFromEarphone(Boolean) below, which has the same JVM signature.
     */
    @set:JvmName("updateRecoderFromEarphone")
    var isRecoderFromEarphone = false

    fun setRecoderFromEarphone(fromEarphone: Boolean) {
        isRecoderFromEarphone = fromEarphone
    }
    open var voiceActivationMode: VoiceActivationMode = VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END
    private var isForceUseSco = true;

    fun setForceUseSco(isForceUseSco: Boolean) {
        this.isForceUseSco = isForceUseSco
    }

    open fun isRecordFileSaveEnabled(): Boolean = false
    open fun setRecordFileSaveEnabled(enabled: Boolean) {}
    open fun setRecordFileSavePath(savePath: String?) {}

    /**
     * This method is open, but setVadDetectionConfig writes the same two fields directly and so
     * bypasses any override.
     */
    open fun setEnergyVadPreFilterConfig(enabled: Boolean, minDb: Int) {
        this.energyVadPreFilterEnabled = enabled
        this.energyVadPreFilterMinDb = minDb
    }

    fun setVadDetectionConfig(
        energyPreFilterEnabled: Boolean,
        energyMinDb: Int,
        minSpeechLengthMs: Int,
        silenceDetectedLengthMs: Int
    ) {
        energyVadPreFilterEnabled = energyPreFilterEnabled
        energyVadPreFilterMinDb = energyMinDb
        // Negative lengths are clamped to zero, e.g. -100 becomes 0; the dB threshold is stored as
        // given.
        vadMinSpeechLengthMs = minSpeechLengthMs.coerceAtLeast(0)
        vadSilenceDetectedLengthMs = silenceDetectedLengthMs.coerceAtLeast(0)
    }


    interface AudioDataFiredListener{
        fun onAudioDataFired(data: ByteArray)
    }

    fun addOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.add(listener)
    }
    fun removeOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.remove(listener)
    }
    fun addRecorderStateListener(listener: IBaseAudioRecorder.RecorderStateListener) {
        recorderStateListeners.add(listener)
    }
    fun removeRecorderStateListener(listener: IBaseAudioRecorder.RecorderStateListener) {
        recorderStateListeners.remove(listener)
    }
    fun clearListeners() {
        audioDataFiredListeners.clear()
        vadStateChangeListener = null
        recorderStateListeners.clear()
    }
    fun fireAudioData(data: ByteArray) {
        audioDataFiredListeners.forEach { it.onAudioDataFired(data) }
    }
    fun notifyStarted(format: String, codec: String, opusInputPackageSize: Int, opusOutputPackageSize: Int) {
        recorderStateListeners.forEach { it.onStarted(format, codec, opusInputPackageSize, opusOutputPackageSize) }
    }
    /**
     * Goes through the interface's no-argument onStarted, which passes "raw", "raw", 0, 0 unless a
     * listener overrides it.
     */
    fun notifyStarted() {
        recorderStateListeners.forEach { it.onStarted() }
    }
    /**
     * With no listener set nothing happens; otherwise onVadStateChanged runs first, then
     * onStartVoice for true or onEndVoice for false.
     */
    fun vadStateChange(isVadStarted: Boolean) {
        vadStateChangeListener?.run {
            onVadStateChanged(isVadStarted)
            if (isVadStarted) onStartVoice() else onEndVoice()
        }
    }
    fun notifyStopped() {
        recorderStateListeners.forEach { it.onStopped() }
    }
    fun notifyError(message: String) {
        recorderStateListeners.forEach { it.onError(message) }
    }

    fun notifyFileSaved(path: String) {
        recorderStateListeners.forEach { it.onFileSaved(path) }
    }

    /**
     * isForceUseSco defaults to true, so marking the recording as from an earphone is enough to
     * force SCO until setForceUseSco(false).
     */
    fun shouldForceUseSco(): Boolean {
        return isRecoderFromEarphone && isForceUseSco
    }

    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener) {

    }

    override fun stopRecording() {

    }
}
