package com.daltenix.eyeEar.utils

sealed class ServiceType(private val name: String) {
  /**
   * Returns the label passed by each subclass, e.g. "TTS" for Tts.
   */
  fun getName() = name
  object AsrRealtime : ServiceType("ASR_Realtime")
  object Tts: ServiceType("TTS")
  object FaceToFaceTranslation: ServiceType("Face_To_Face_Translation")
}
