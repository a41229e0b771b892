/*
 * Audio input modes: continuous listening or push-to-talk.
 */
package com.daltenix.eyeEar.types

enum class MGAudioInputMode {
    MGAudioInputModeContinuous,
    MGAudioInputModePushToTalk,
}
