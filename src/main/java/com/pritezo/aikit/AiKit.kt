/*
 * Entry point of the kit: callers get the text, chat and audio abilities from it, while health and
 * diet plan default to their always-failing Unsupported objects unless an implementation overrides
 * them. Setup runs through init, whose InitHandler reports success or failure and is handed init
 * bytes; sendInitData also takes bytes, and observeAuthState streams an integer state. The
 * companion holds shared audio settings and helpers that choose a file for a recording or photo,
 * creating its directory but not the file itself.
 */
package com.pritezo.aikit

import android.content.Context

import androidx.core.content.ContextCompat

import io.reactivex.rxjava3.core.Observable

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("unused")
interface AiKit {

    val text: AiTextAbility

    val chat: AiChatAbility

    val audio: AiAudioAbility

    val health: AiHealthAbility
        get() = AiHealthAbility.Unsupported

    val dietPlan: AiDietPlanAbility
        get() = AiDietPlanAbility.Unsupported

    interface InitHandler {
        fun onInitSuccess()
        fun onInitFail()

        fun receiveInitData(data: ByteArray)
    }

    fun observeAuthState(): Observable<Int>

    fun init(initParamsData: InitParams, initHandler: InitHandler)

    /**
     * Default relies on data class equality, so the two params match only when channel,
     * macAddress, customPrompt and appKey are all equal.
     */
    fun isInitParamsEquivalent(a: InitParams, b: InitParams): Boolean = a == b

    fun release()

    fun sendInitData(bytes: ByteArray)

    companion object {

        const val PCM_SAMPLE_RATE = 16000
        const val PCM_CHANNELS = 1

        var AUDIO_FILE_FORMAT_WAV: Boolean = true

        @Volatile
        var CHAT_ENERGY_GATE_ENABLED: Boolean = false

        @Volatile
        var CHAT_ENERGY_GATE_OPEN_DBFS: Float = -50f

        // Checks the extension against saveAsWav, ignoring case so "X.WAV" passes, and throws
        // IllegalArgumentException on a mismatch. It then returns null when the path has no parent
        // or the parent directory cannot be created.
        internal fun generateRecordFile(path: String, saveAsWav: Boolean): File? {
            if (saveAsWav) {
                require(path.endsWith(".wav", ignoreCase = true)) {
                    "AiKit.AUDIO_FILE_FORMAT_WAV is true, path should ends with .wav"
                }
            } else {
                require(path.endsWith(".pcm", ignoreCase = true)) {
                    "AiKit.AUDIO_FILE_FORMAT_WAV is false, path should ends with .pcm"
                }
            }
            val file = File(path)
            val dir = file.parentFile ?: return null
            if (!dir.exists() && !dir.mkdirs()) {
                return null
            }
            return file
        }

        internal fun generateRecordFile(context: Context, saveAsWav: Boolean): File? {
            val dirs = ContextCompat.getExternalFilesDirs(context, null)
            // getOrNull covers an empty array, and a null first entry also ends in null.
            val baseDir = dirs.getOrNull(0) ?: return null
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                return null
            }
            // Names have one-second resolution, so two calls within the same second return the
            // same file.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
            val ext = if (saveAsWav) "_audio.wav" else "_audio.pcm"
            return File(baseDir, dateFormat.format(Date()) + ext)
        }

        internal fun generatePhotoFile(context: Context): File? {
            val dirs = ContextCompat.getExternalFilesDirs(context, null)
            val baseDir = dirs.getOrNull(0) ?: return null
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                return null
            }
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
            return File(baseDir, dateFormat.format(Date()) + ".jpg")
        }
    }

    data class InitParams(
        val channel: String,
        val macAddress: String,
        val customPrompt: String? = null,
        val appKey: String? = null,
    )
}
