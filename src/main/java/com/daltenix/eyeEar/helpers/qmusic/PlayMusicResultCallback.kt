/*
 * Turns a play-song result Bundle into a success flag and message for onResult; unlike the list
 * variant, the raw code is not passed on.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.os.Bundle

internal class PlayMusicResultCallback(private val onResult: (Boolean, String?) -> Unit) : (Bundle) -> Unit {
    // 把播放结果和错误信息回传给调用方。
    override fun invoke(result: Bundle) {
        val code = result.getInt("code")
        val success = isQMusicPlayAccepted(code)
        // An accepted code keeps the Bundle's error string as is; any other code goes through
        // qMusicErrorMessage.
        val errorMessage = if (success) result.getString("error") else qMusicErrorMessage(code, result.getString("error"))
        onResult(success, errorMessage)
    }
}
