/*
 * Holds one session configuration covering audio formats, speech recognition, speech output, chat
 * model codes, intent, FAQ, memory and card settings, and flattens it into a key/value map or JSON
 * text. toJsonString serializes exactly what toMutableConfigMap returns, so the two always carry
 * the same keys. The companion generator builds an instance from a few caller values and sets
 * nearly every other field to null.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.utils.AILanguageCode
import com.blankj.utilcode.util.GsonUtils

data class SmartOptionModel(
    @JvmField val language: String? = "zh-CN-XiaoxiaoMultilingualNeural",
    @JvmField val input_audio_format: String?,
    @JvmField val output_audio_format: String?,
    @JvmField val asr_type: String?,
    @JvmField val enable_vad: Boolean?,
    @JvmField val max_sentence_silence: Int?,
    @JvmField val tts_type: String?,
    @JvmField val voice: String?, // TTS 发音人
    @JvmField val volume: Int?,
    @JvmField val pitch_rate: Int?,
    @JvmField val speech_rate: Int?,
    @JvmField val enable_search: Boolean? = true,
    @JvmField val llm_chat_code: String?,
    @JvmField val vllm_chat_code: String?,
    @JvmField val enable_intent: Boolean?,
    @JvmField val intent_version: String?,
    @JvmField val intentConfigCode: String?,
    val languageList: List<Map<String, SmartLanguageModel>> = emptyList(),
    val ext: SmartOptionExt?,
    val knowledge_code: String?,
    val enable_faq: Boolean?,
    val faq_library_ids: String?,
    val faq_confidence_threshold: Double = 0.7,
    val enable_tts: Boolean?,
    val enable_conversation: Boolean?,
    val stm_max_turns: Int? = null,
    val enable_memory: Boolean? = null,
    @JvmField val session_mode: String? = null,
    @JvmField val enable_card: Boolean? = null,
    @JvmField val card_capabilities: List<String>? = null,
    @JvmField val prompt: String? = null,
) {

    /**
     * 将 config 对象输出为 JSON 字符串。
     */
    fun toJsonString(): String {
        return GsonUtils.toJson(toMutableConfigMap())
    }

    /**
     * 与 toJsonString 相同内容，但返回可变 Map。
     */
    fun toMutableConfigMap(): MutableMap<String, Any?> {
        // ext is serialized into its own JSON string first, so the output carries it as a quoted
        // string value rather than a nested object; a null ext gives null.
        val extJson: String? = ext?.let { GsonUtils.toJson(it) }
        // languageList and knowledge_code have no key here, and enable_tts and the card keys are
        // added conditionally below, so the map's key set depends on those fields.
        val map = mutableMapOf<String, Any?>(
            "language" to language,
            "input_audio_format" to input_audio_format,
            "output_audio_format" to output_audio_format,
            "asr_type" to asr_type,
            "enable_vad" to enable_vad,
            "max_sentence_silence" to max_sentence_silence,
            "tts_type" to tts_type,
            "voice" to voice,
            "volume" to volume,
            "pitch_rate" to pitch_rate,
            "speech_rate" to speech_rate,
            "enable_search" to enable_search,
            "llm_chat_code" to llm_chat_code,
            "vllm_chat_code" to vllm_chat_code,
            "enable_intent" to enable_intent,
            "intent_version" to intent_version,
            "intentConfigCode" to intentConfigCode,
            "faq_library_ids" to faq_library_ids,
            "faq_confidence_threshold" to faq_confidence_threshold,
            "enable_faq" to enable_faq,
            "ext" to extJson,
            "enable_conversation" to enable_conversation,
            "stm_max_turns" to stm_max_turns,
            "enable_memory" to enable_memory,
            "prompt" to prompt,
        )
        // The key appears only when the field is explicitly false; null and true both leave it
        // out.
        if (enable_tts == false) {
            map["enable_tts"] = false
        }
        // 卡片模式下附加 session_mode、enable_card 与 card_capabilities
        if (session_mode == "card" || enable_card == true) {
            // A missing counterpart is filled in: enable_card = true with session_mode = null
            // gives "card", and session_mode = "card" with enable_card = null gives true, while
            // enable_card = false stays false.
            map["session_mode"] = session_mode ?: "card"
            map["enable_card"] = enable_card ?: true
            // The key is written for any non-null list, even an empty one.
            if (card_capabilities != null) {
                map["card_capabilities"] = card_capabilities
            }
        }
        return map
    }


    companion object {
        @JvmStatic
        fun generator(language: String?): SmartOptionModel {
            // Only the voice is fixed here; every other argument keeps its default.
            return SmartOptionModel.generator(language, "siyue")
        }

        @JvmStatic
        fun generator(
            language: String?,
            voice: String? = "zh-CN-XiaoxiaoMultilingualNeural",
            intentConfigCode: String? = null,
            llm_chat_code: String? = null,
            vllm_chat_code: String? = null,
            locationCallback: SmartOptionExt? = null,
            rate: Int? = null,
            pitchRate: Int? = null,
            volume: Int? = null,
            enable_tts: Boolean? = null,
            prompt: String? = null,
        ): SmartOptionModel {
            // The caller's language passes through a prefix lookup in AILanguageCode, and its code
            // replaces the constructor's default language.
            val lan = AILanguageCode.getEnumByPrefix(language).code
            // An explicit null voice falls back to the same name as the parameter default.
            val voiceName = voice ?: "zh-CN-XiaoxiaoMultilingualNeural"
            // Card fields are left null, so the map gets no card keys; enable_tts is passed
            // through, so its key appears only when the caller passes false.
            return SmartOptionModel(
                language = lan,
                input_audio_format = null,
                output_audio_format = null,
                asr_type = null,
                enable_vad = null,
                max_sentence_silence = null,
                tts_type = null,
                voice = voiceName,
                volume = volume,
                pitch_rate = pitchRate,
                speech_rate = rate,
                enable_search = null,
                llm_chat_code = llm_chat_code,
                vllm_chat_code = vllm_chat_code,
                enable_intent = null,
                intent_version = null,
                intentConfigCode = intentConfigCode,
                ext = locationCallback,
                knowledge_code = null,
                enable_faq = null,
                faq_library_ids = null,
                faq_confidence_threshold = 0.7,
                enable_tts = enable_tts,
                enable_conversation = null,
                stm_max_turns = null,
                enable_memory = null,
                session_mode = null,
                enable_card = null,
                prompt = prompt,
            )
        }
    }
}
