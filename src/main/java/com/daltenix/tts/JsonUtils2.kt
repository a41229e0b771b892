package com.daltenix.tts

import com.google.gson.Gson

object JsonUtils2 {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    /** json is a String or null (a request's result); null or "" gives null. */
    fun <T> fromJson(json: Any?, clazz: Class<T>): T = gson.fromJson(json as String?, clazz)
}
