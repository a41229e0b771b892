package com.daltenix.ctc.base

/** Chat, then speech synthesis of the answer. */
data class GPTInternalBody(
    val chat: ChatRequestBody,
    val asr: AsrSilkyModel,
    val tts: Text2AudioSilkyBody,
)
