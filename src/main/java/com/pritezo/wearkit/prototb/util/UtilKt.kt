/*
 * Helpers for protobuf byte strings: trimming trailing zero padding, testing and setting bit flags
 * packed into bytes, and parsing a successful OkHttp response body as JSON.
 */
@file:JvmName("UtilKt")

package com.pritezo.wearkit.prototb.util

import com.google.protobuf.ByteString
import com.pritezo.wearkit.apis.exception.WKHttpException
import com.pritezo.wearkit.base.utils.FlagUtil
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

const val TAG_PREFIX = "Pb#"

/**
 * Drops every trailing zero byte, so [1,0,2,0,0] becomes [1,0,2] and an all-zero array becomes
 * empty.
 */
fun byteStringWithoutLastZero(array: ByteArray): ByteString {
    if (array.isEmpty()) {
        return ByteString.empty()
    }
    var validSize = array.size
    for (i in array.size - 1 downTo 0) {
        val byte = array[i]
        if (byte == 0.toByte()) {
            validSize -= 1
        } else {
            break
        }
    }
    return ByteString.copyFrom(array, 0, validSize)
}

/**
 * Bits count from the low end of each byte; for flagIndex 10, byteIndex is 1 and the mask is 4. An
 * index past the data reads as disabled.
 */
fun ByteString.isPbFlagEnabled(flagIndex: Int): Boolean {
    val byteIndex = flagIndex / 8
    if (byteIndex >= size()) return false
    val byte = byteAt(byteIndex).toInt() and 0xFF
    val flag = 1 shl flagIndex % 8
    return (byte and flag) > 0
}

/**
 * flagIndex must fall inside the array, because unlike isPbFlagEnabled there is no size check
 * here.
 */
fun ByteArray.setPbFlagEnabled(flagIndex: Int, enabled: Boolean) {
    val byteIndex = flagIndex / 8
    val byte = this[byteIndex].toInt() and 0xFF
    val flag = 1 shl flagIndex % 8
    this[byteIndex] = if (enabled) {
        FlagUtil.addFlag(byte, flag).toByte()
    } else {
        FlagUtil.clearFlag(byte, flag).toByte()
    }
}

fun Response.toJSONObject(): JSONObject {
    if (!isSuccessful) {
        // A failed status throws before the body is read; a null body becomes "", which JSONObject
        // rejects.
        throw WKHttpException(code, message)
    }
    val text = body?.string() ?: ""
    Timber.d(text)
    return JSONObject(text)
}
