/*
 * Wraps isQMusicPlayAccepted as an (Int) -> Boolean check for control-command return codes.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal object ExecuteControlAcceptedFunction : (Int) -> Boolean {
    // 判断返回码是否表示请求被接受。
    override fun invoke(code: Int): Boolean {
        return isQMusicPlayAccepted(code)
    }
}
