/*
 * Builds the speech-synthesis config for a locale and voice, and decides how a finished synthesis
 * is reported. Only a successful finish that produced audio counts as COMPLETE.
 */
package com.pritezo.aikit.eyeear.internal

import com.daltenix.eyeEar.data.Text2AudioSilkyConfig
import com.pritezo.aikit.eyeear.EyeEarKit

internal object EyeEarTtsSupport {

    fun buildConfig(locale: String, voiceType: String?): Text2AudioSilkyConfig {
        // The locale is mapped through EyeEarKit.foundLocaleLanguage, and the second and third
        // arguments are fixed at null and 0.
        return Text2AudioSilkyConfig(
            EyeEarKit.foundLocaleLanguage(locale),
            null,
            0,
            voiceType.azureVoiceNameOrEmpty()
        )
    }

    fun finishAction(finishSuccess: Boolean, hasAudioBytes: Boolean): FinishAction {
        return if (finishSuccess && hasAudioBytes) {
            FinishAction.COMPLETE
        } else {
            FinishAction.ERROR
        }
    }

    private fun String?.azureVoiceNameOrEmpty(): String {
        val trimmed = this?.trim().orEmpty()
        // A voice is kept only if, after trimming, it ends with Neural and contains at least two
        // hyphens, such as "xx-YY-SampleNeural". Anything else, including null, becomes "".
        return if (trimmed.endsWith("Neural") && trimmed.count { it == '-' } >= 2) {
            trimmed
        } else {
            ""
        }
    }

    enum class FinishAction {
        COMPLETE,
        ERROR
    }
}
