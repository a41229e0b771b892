/*
 * Recognition settings; the language defaults to ZH, code zh_cn.
 */
package com.daltenix.ctc.base

data class AsrModel(
    val language: AsrLanguage = AsrLanguage.ZH,
)
