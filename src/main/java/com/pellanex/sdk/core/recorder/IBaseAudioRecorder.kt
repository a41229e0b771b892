/*
 * Contract for a continuous recorder; the listener's no-argument onStarted defaults to the
 * four-argument form with raw format and codec and zero package sizes.
 */
package com.pellanex.sdk.core.recorder

interface IBaseAudioRecorder {
    /**
     * 开始录音，录音过程为连续的过程
     */
    fun startRecording(recorderStateListener: RecorderStateListener)
    /**
     * 停止录音
     */
    fun stopRecording()

    /**
     * 音频录制状态监听
     */
    interface RecorderStateListener {

        fun onStarted(
            format: String,
            codec: String,
            opusInputPackageSize: Int,
            opusOutputPackageSize: Int
        )
        fun onStarted() {
            onStarted("raw",  "raw", 0, 0)
        }
        fun onStopped()
        fun onError(message: String)

        /**
         * 录音文件保存成功回调
         * @param path 录音文件保存路径
         */
        fun onFileSaved(path: String)
    }
}
