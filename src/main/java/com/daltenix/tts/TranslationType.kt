/*
 * Pairs each of the two translation modes with its string name.
 */
package com.daltenix.tts

sealed class TranslationType(val name: String) {
    object FaceToFaceTranslation: TranslationType("Face_To_Face_Translation")
    object TtsTranslation: TranslationType("TTS")
}
