/*
 * Each prefix starts the name of a debug audio file.
 */
package com.pritezo.aikit.audio

enum class AiChatAudioSource(val filePrefix: String) {
    EYEEAR("eyeear"),
    STARBURST("starburst"),
    WATCHFUN("watchfun"),
    XKSMART("xksmart")
}
