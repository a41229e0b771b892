/*
 * Runs AudioEnhancer on the input file to write an enhanced copy at outputPath before recognition,
 * and turns the outcome into a success or error callback.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.AsrAudioEnhancementResult
import com.daltenix.eyeEar.helpers.AudioEnhancer
import java.io.File

class EnhanceAsrAudioFileAction(
    private val onSuccess: (AsrAudioEnhancementResult) -> Unit,
    private val inputPath: String,
    private val outputPath: String,
    private val onError: (String) -> Unit,
) {
    operator fun invoke() {
        // Both paths are wrapped as File. Any exception from enhance is caught, and one without a
        // message gets a fixed fallback text.
        runCatching { AudioEnhancer.enhance(File(inputPath), File(outputPath)) }
            .onSuccess { onSuccess(it) }
            .onFailure { onError(it.message ?: "识别前音频增强失败") }
    }
}
