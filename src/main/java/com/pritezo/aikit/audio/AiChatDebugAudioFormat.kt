/*
 * Each extension ends the name of a debug audio file.
 */
package com.pritezo.aikit.audio

enum class AiChatDebugAudioFormat(val fileExtension: String) {
    PCM("pcm"),
    OPUS("opus"),
    MP3("mp3")
}
