/*
 * Request and task shapes of the eyeEar backend. Chat goes either directly (ChatBodyRequest) or
 * through the relay, where NetChatBody wraps NetChatBodyParam and DirectChatBody describes the
 * upstream call. The file also holds shapes for translation, speech recognition and synthesis,
 * memory kinds, image and video generation, and file tasks. Defaults fill in what the caller
 * leaves out, such as 1024 by 1024 pictures or 2000 max tokens.
 */
package com.daltenix.eyeEar.data

/**
 * One turn of a prompt history: role and content.
 */
data class Msg(
    val role: String,
    val content: String,
)

/** A chat request of the eyeEar backend. */
data class ChatBodyRequest(
    val query: String = "",
    val model: String = "",
    val msgId: String = "",
    val deviceId: String = "",
    val stream: Boolean = true,
    val maxTokens: Int = 2000,
    val enableSearch: Boolean = false,
    val promptMsgList: List<Msg>? = null,
    val qid: String? = null,
    val imageBase64: String? = null,
    val from: String? = null,
    val to: String? = null,
)

/**
 * Relay chat parameters; every field is nullable and defaults to null.
 */
data class NetChatBodyParam(
    val stream: Boolean? = null,
    val prompt: String? = null,
    val systemPrompt: String? = null,
    val enableSearch: Boolean? = null,
)

/** A chat request through the relay (/thirdReq). */
data class NetChatBody(
    val requestId: String? = null,
    val type: Int = 1,
    val param: NetChatBodyParam = NetChatBodyParam(),
)

/**
 * Unlike the ctc DirectChatBody, header is a DirectChatHeader and body defaults to "".
 */
data class DirectChatBody(
    val url: String? = null,
    val bakUrl: String? = null,
    val header: DirectChatHeader? = null,
    val body: String = "",
)

/**
 * An image recognition call: a url, headers of any value type and a body string.
 */
data class RecognitionImagePostBody(
    val url: String = "",
    val header: Map<String, Any> = emptyMap(),
    val body: String = "",
)

/**
 * fromLang may be null; toLang defaults to "".
 */
data class TranslateBody(
    val text: String,
    val fromLang: String? = null,
    val toLang: String = "",
)

data class AsrSilkyModel(
    val language: String = "",
)

/**
 * Synthesis settings: language, optional audio format, a rate of 0 unless set, and an optional
 * vcn.
 */
data class Text2AudioSilkyConfig(
    val language: String = "",
    val audioFormat: String? = null,
    val rate: Int = 0,
    val vcn: String? = null,
)

data class Text2AudioSilkyBody(
    val text: String = "",
    val config: Text2AudioSilkyConfig? = null,
    val tid: String = "",
)

/** One sentence to synthesize; onResultAudioBytes gets its audio (bytes, "true" when there was audio, qid, index). */
data class TtsOverseaTask(
    val language: String,
    val text: String,
    val qid: String,
    val initialIndex: Int,
    val onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
)

/**
 * Memory kinds, each with its lowercase string value.
 */
enum class MemoryType(val value: String) {
    Preference("preference"),
    Fact("fact"),
    Event("event"),
}

/**
 * The source of a memory, valued "page" or "chat".
 */
enum class MemorySource(val value: String) {
    MemorySourcePage("page"),
    MemorySourceChat("chat"),
}

/** A text (or image) to image or video request. */
data class TextToImageBody(
    val prompt: String = "",
    val negativePrompt: String? = null,
    val forwardPrompt: String? = null,
    val width: Int = 1024,
    val height: Int = 1024,
    val steps: Int? = null,
    val seed: Long? = null,
    val style: String? = null,
    val fps: Int? = null,
    val duration: Int? = null,
    val mode: String? = null,
    val image: String? = null,
    val lastFrame: String? = null,
    val pic: String? = null,
)

/** A file transcription or photo translation task. */
data class TaskBody(
    val file: java.io.File? = null,
    val lang: String? = null,
    val taskId: String? = null,
    val from: String? = null,
    val to: String? = null,
    val imageBase64: String? = null,
    val render: Boolean? = null,
    val translateOption: String? = null,
)
