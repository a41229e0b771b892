/*
 * Holds a source and target language byte pair for one speech scene.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession

internal data class SpeechLanguageSetting(
    val source: Byte,
    val target: Byte,
    val scene: FcSpeechSession.Scene
)
