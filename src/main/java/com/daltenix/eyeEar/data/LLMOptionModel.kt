/*
 * Carries the settings for a voice and chat session (recognition, synthesis, chat codes, intent
 * and FAQ options) and turns them into JSON. The companion builds SmartOptionModel instances and
 * reads AppConfig settings at build time to pick region-dependent codes. The one-argument builder
 * only forwards fixed values to the full builder. Private fields are exposed through explicit
 * getters, and toJsonString writes a fixed set of keys through GsonUtils.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.utils.AILanguageCode
import com.blankj.utilcode.util.GsonUtils

data class LLMOptionModel(
    @JvmField val language: String? = "zh-CN",
    @JvmField val input_audio_format: String? = "pcm",
    @JvmField val output_audio_format: String? = OutputAudioFormat.pcmRaw.type,

    @JvmField val asr_type: String? = "aliyun",
    @JvmField val enable_vad: Boolean? = true,
    @JvmField val max_sentence_silence: Int? = 600,
    @JvmField val tts_type: String? = "aliyun",
    @JvmField val voice: String? = "siyue",
    @JvmField val volume: Int? = 50,
    @JvmField val pitch_rate: Int? = 0,
    @JvmField val speech_rate: Int? = 0,
    @JvmField val enable_search: Boolean? = true,
    @JvmField val llm_chat_code: String? = "3",
    @JvmField val vllm_chat_code: String? = "4",
    @JvmField val enable_intent: Boolean? = true,
    @JvmField val intent_version: String? = "v3plus",
    @JvmField val intentConfigCode: String? = "basic_intent_config",
    private val languageList: List<Map<String, SmartLanguageModel>> = emptyList(),
    private val ext: SmartOptionExt?,
    private val knowledge_code: String?,
    private val enable_faq: Boolean,
    private val faq_library_ids: String?,
    private val faq_confidence_threshold: Double = 0.7,
    private val enable_tts: Boolean? = true,
    private val enable_conversation: Boolean? = true
) {
    /**
     * Both builders return SmartOptionModel and never create an LLMOptionModel.
     */
    companion object {
        // 通用生成方法：未传入的参数使用默认值
        @JvmStatic
        fun generator(
            language: String? = "zh-CN",
            voice: String? = "zh-CN-XiaoxiaoMultilingualNeural",
            intentConfigCode: String? = "basic_intent_config",
            llm_chat_code: String? = null,
            vllm_chat_code: String? = null,
            ext: SmartOptionExt? = null,
            rate: Int = 50,
            pitchRate: Int = 50,
            volume: Int = 50
        ): SmartOptionModel {
            // The code of the enum resolved from the language prefix is stored, not the raw
            // language string.
            val languageCode = AILanguageCode.getEnumByPrefix(language)
            // The environment counts as abroad when the configured websocket URL contains a fixed
            // host. orEmpty turns a null URL into "", which makes the result false.
            val isAbroadEnv = AppConfig.settings.get().config.wsUrl.orEmpty().contains("avatarbase.avatarsg.antdigital.com")

            // Caller-supplied chat codes always win. Only when they are null is the region used:
            // abroad gives "32" and "100", otherwise "3" and "4". intent_version follows the
            // region alone, with no caller override. The recognition and synthesis providers, the
            // silence limit of 2000, and enable_tts = false are fixed whatever is passed in.
            return SmartOptionModel(
                language = languageCode.code,
                input_audio_format = OutputAudioFormat.pcm.type,
                output_audio_format = OutputAudioFormat.pcm.type,
                asr_type = "microsoft",
                enable_vad = true,
                max_sentence_silence = 2000,
                tts_type = "microsoft",
                voice = voice ?: "zh-CN-XiaoxiaoMultilingualNeural",
                volume = volume,
                pitch_rate = pitchRate,
                speech_rate = rate,
                enable_search = true,
                llm_chat_code = llm_chat_code ?: if (isAbroadEnv) "32" else "3",
                vllm_chat_code = vllm_chat_code ?: if (isAbroadEnv) "100" else "4",
                enable_intent = true,
                intent_version = if (isAbroadEnv) "v4-abroad" else "v4",
                intentConfigCode = intentConfigCode ?: "basic_intent_config",
                ext = ext,
                knowledge_code = null,
                enable_faq = false,
                faq_library_ids = null,
                faq_confidence_threshold = 0.7,
                enable_tts = false,
                enable_conversation = null
            )
        }

        // 简化版生成方法：仅传入language，其余使用默认值
        @JvmStatic
        fun generator(
            language: String?,
        ): SmartOptionModel {
            // It passes "siyue" explicitly, so the full builder's multilingual default voice is
            // never used here. Rate, pitch and volume are all 50.
            return generator(
                language = language,
                voice = "siyue",
                intentConfigCode = "basic_intent_config",
                llm_chat_code = null,
                vllm_chat_code = null,
                ext = null,
                rate = 50,
                pitchRate = 50,
                volume = 50
            )
        }
    }

    fun getEnable_conversation(): Boolean? = enable_conversation
    fun getEnable_faq(): Boolean = enable_faq
    fun getEnable_tts(): Boolean? = enable_tts
    fun getExt(): SmartOptionExt? = ext
    fun getFaq_confidence_threshold(): Double = faq_confidence_threshold
    fun getFaq_library_ids(): String? = faq_library_ids
    fun getKnowledge_code(): String? = knowledge_code
    fun getLanguageList(): List<Map<String, SmartLanguageModel>> = languageList
    /**
     * Each field is mapped to a fixed JSON key.
     */
    fun toJsonString(): String {
        // Both audio format keys are always written as the pcm type, whatever the model's own
        // fields hold. ext is encoded separately first, so it appears as a JSON string nested
        // inside the outer object.
        val paramMap = mapOf(
            "language" to language,
            "input_audio_format" to OutputAudioFormat.pcm.type,
            "output_audio_format" to OutputAudioFormat.pcm.type,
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
            "ext" to GsonUtils.toJson(ext)
        )
        return GsonUtils.toJson(paramMap)
    }
}
