/*
 * Defines the allowed sceneType strings for translation and gathers them in ALL for membership
 * checks.
 */
package com.pritezo.aikit.pritezo.internal

/**
 * 翻译场景 `sceneType` 取值：`voice`=纯语音 / `simultaneous`=同传 / `dialogue`=对话翻译。
 */
internal object TranslateScene {
    const val VOICE = "voice"
    const val SIMULTANEOUS = "simultaneous"
    const val DIALOGUE = "dialogue"

    /** 合法值集合。 */
    val ALL: Set<String> = setOf(VOICE, SIMULTANEOUS, DIALOGUE)
}
