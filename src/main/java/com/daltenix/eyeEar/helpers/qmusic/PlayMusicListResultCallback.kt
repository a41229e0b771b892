/*
 * Turns a play-list result Bundle into a success flag, message and raw code for onResult, using
 * the shared acceptance and message helpers.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.os.Bundle

internal class PlayMusicListResultCallback(private val onResult: (Boolean, String?, Int) -> Unit) : (Bundle) -> Unit {
    // 把播放结果、错误信息和返回码回传给调用方。
    override fun invoke(result: Bundle) {
        val code = result.getInt("code")
        val success = isQMusicPlayAccepted(code)
        // On success the Bundle's own error string passes through unchanged; otherwise
        // qMusicErrorMessage builds it from the code.
        val errorMessage = if (success) result.getString("error") else qMusicErrorMessage(code, result.getString("error"))
        onResult(success, errorMessage, code)
    }
}
