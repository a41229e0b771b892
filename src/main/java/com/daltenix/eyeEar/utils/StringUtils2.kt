package com.daltenix.eyeEar.utils

/** The relay and device replies carry their payload base64 encoded in a data field. */
object StringUtils2 {
    fun decode(data: String): String = com.daltenix.eyeEar.utils.decode(data)

    fun decodeData(data: String?): String = decode(data.orEmpty())
}
