/*
 * Recognition languages, each with the code string it carries.
 */
package com.daltenix.ctc.base

enum class AsrLanguage(val code: String) {
    ZH("zh_cn"),
    EN("en_us"),
}
