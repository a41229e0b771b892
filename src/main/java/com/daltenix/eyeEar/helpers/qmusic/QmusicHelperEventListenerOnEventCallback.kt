/*
 * Handles a getCurrTime result Bundle by passing any nonzero code, with the whole Bundle, to
 * helper.handleOperationFailure; code 0 needs no action here.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.os.Bundle

internal class QmusicHelperEventListenerOnEventCallback(private val helper: QmusicHelper) : (Bundle) -> Unit {
    // 获取当前播放时间失败时交给 helper 处理。
    override fun invoke(result: Bundle) {
        val code = result.getInt("code")
        if (code != 0) {
            helper.handleOperationFailure("getCurrTime", result)
        }
        result.getLong("data")
    }
}
