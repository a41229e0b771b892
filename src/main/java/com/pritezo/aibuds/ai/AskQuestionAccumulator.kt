package com.pritezo.aibuds.ai

/** 按 index 存 ASR 原文片段, snapshot 按 index 顺序直接拼接 (无分隔) */
class AskQuestionAccumulator {

    /**
     * Sorted by index, so accept(1, "b") then accept(0, "a") gives "ab".
     */
    private val sentences = sortedMapOf<Int, String>()

    @Synchronized
    fun accept(index: Int, text: String): String {
        sentences[index] = text
        return snapshot()
    }

    @Synchronized
    fun snapshot(): String = sentences.values.joinToString("")
}
