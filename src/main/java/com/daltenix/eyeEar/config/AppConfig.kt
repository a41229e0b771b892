package com.daltenix.eyeEar.config

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.TencentVoiceConfigModel

/**
 * The eyeEar settings: the device record of the current init (KeyResult) and the switches that the
 * app sets. settings, settingsHolder and settingsStore are the same holder.
 */
object AppConfig {

    val settings = Holder
    val settingsHolder = Holder
    val settingsStore = Holder

    fun get(): Settings = Settings

    object Holder {
        fun get(): Settings = Settings

        fun saveConfig(keyResult: KeyResult) = Settings.saveKeyResult(keyResult)
    }

    object Settings {
        @Volatile
        private var current = KeyResult()

        /** Set by EyeEarCore.setEnabled: logging on. */
        @Volatile
        var isLogEnabled = false
            private set

        /** Set by EyeEarCore.setMuted: informational Logcat lines on. */
        @Volatile
        var isInfoEnabled = false
            private set

        /** Set by EyeEarCore.setFlags: the test (debug) server. */
        @Volatile
        var isDebug = false
            private set

        /** Set by EyeEarCore.setNeedSavePcmFile: the session's input and output PCM into files. */
        @Volatile
        private var saveInputPcm = false

        @Volatile
        private var saveOutputPcm = false

        /** Set by EyeEarCore.setFlags: speech logs and audio dumps into files. */
        @Volatile
        var isSpeechLogEnabled = false
            private set

        val keyResult: KeyResult
            @JvmName("keyResultValue") get() = current

        fun keyResult(): KeyResult = current

        fun getKeyResult(): KeyResult = current

        fun config(): KeyResult = current

        val config: KeyResult
            @JvmName("configValue") get() = current

        fun configData(): KeyResult = current

        fun current(): KeyResult = current

        fun currentConfig(): KeyResult = current

        fun deviceInfo(): KeyResult = current

        fun saveKeyResult(keyResult: KeyResult) {
            current = keyResult
        }

        fun updateKeyResult(keyResult: KeyResult) = saveKeyResult(keyResult)

        fun tencentVoiceConfig(): TencentVoiceConfigModel = TencentVoiceConfigModel(
            current.tencentVoiceAppId,
            current.tencentVoiceSecretKey,
            current.tencentVoiceUserId,
        )

        fun isDebugMode(): Boolean = isDebug

        fun isTestEnv(): Boolean = isDebug

        fun isTestEnvironment(): Boolean = isDebug

        /** Voice activity is detected by the server, unless the device record asks the device to. */
        fun isVadWithServer(): Boolean = current.vadWithServer ?: true

        /** Seconds of audio per chunk sent to the multimodal session. */
        fun chunkDuration(): Double = current.chunkDuration ?: 0.04

        fun isAudioDumpEnabled(): Boolean = isSpeechLogEnabled || saveInputPcm

        fun isOutputDumpEnabled(): Boolean = saveOutputPcm

        fun setNeedSavePcmFile(input: Boolean, output: Boolean) {
            saveInputPcm = input
            saveOutputPcm = output
        }

        fun setEnabled(enabled: Boolean) {
            isLogEnabled = enabled
        }

        fun setMuted(enabled: Boolean) {
            isInfoEnabled = enabled
        }

        fun setFlags(obdServer: Boolean, filePath: Boolean) {
            isDebug = obdServer
            isSpeechLogEnabled = filePath
        }
    }
}
