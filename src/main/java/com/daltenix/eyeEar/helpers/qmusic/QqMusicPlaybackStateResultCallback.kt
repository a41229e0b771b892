/*
 * Interprets a playback-state query Bundle: code 0 means the query itself succeeded, and the state
 * number in data decides whether playback counts as playing. The caller receives success, playing,
 * a message and the raw code.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.os.Bundle
import com.daltenix.eyeEar.utils.LogUtils

internal class QqMusicPlaybackStateResultCallback(
    private val onResult: (Boolean, Boolean, String?, Int) -> Unit
) : (Bundle) -> Unit {
    override fun invoke(result: Bundle) {
        // 先统一拿出第三方返回的 code。
        val code = result.getInt("code")
        // 状态码保存在 data 里。
        val state = result.getInt("data")
        // 先判断状态查询自身是否成功。
        val success = code == 0
        LogUtils.log("code = $code, state = $state")
        // 再根据状态码推导是否视为正在播放。
        val playing = success && (
            state == 4 ||
                state == 1 ||
                state == 2 ||
                state == 3 ||
                state == 10
        )
        // A failed query always reports playing as false, since playing requires success; for
        // example code 5 with state 4 yields (false, false, message, 5).
        val errorMessage = if (success) result.getString("error") else qMusicErrorMessage(code, result.getString("error"))
        onResult(success, playing, errorMessage, code)
    }
}
