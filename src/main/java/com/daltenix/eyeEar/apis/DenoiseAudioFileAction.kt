/*
 * Denoises a WAV file synchronously through WavDenoiser and reports the outcome through one of two
 * callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.DenoiseFileResult
import com.daltenix.eyeEar.helpers.WavDenoiser

class DenoiseAudioFileAction(
    private val onSuccess: (DenoiseFileResult) -> Unit,
    private val inputPath: String,
    private val outputPath: String?,
    private val onError: (String) -> Unit,
) {
    operator fun invoke() {
        // outputPath may be null. Any exception is caught, and an exception without a message
        // falls back to a fixed error text.
        runCatching { WavDenoiser.denoiseFile(inputPath, outputPath) }
            .onSuccess { onSuccess(it) }
            .onFailure { onError(it.message ?: "降噪处理失败") }
    }
}
