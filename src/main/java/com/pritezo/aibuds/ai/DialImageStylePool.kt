/*
 * Holds eight fixed style codes and returns one at random per call.
 */
package com.pritezo.aibuds.ai

/**
 * 生图风格池，从中随机选取一个风格码用于生图。
 */
object DialImageStylePool {
    val codes = listOf("308", "205", "106", "105", "101", "303", "305", "306")

    fun pick(): String = codes.random()
}
