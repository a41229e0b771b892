package com.daltenix.eyeEar.utils

sealed class ServiceType(
  /**
   * The label passed by each subclass, e.g. "TTS" for Tts.
   */
  val name: String
) {
  object AsrRealtime : ServiceType("ASR_Realtime")
  object Tts: ServiceType("TTS")
  object FaceToFaceTranslation: ServiceType("Face_To_Face_Translation")
}
