/*
 * Wraps isQMusicPlayAccepted as an (Int) -> Boolean acceptance check for play-list return codes.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal object PlayMusicListAcceptedFunction : (Int) -> Boolean {
    // 判断返回码是否表示播放请求被接受。
    override fun invoke(code: Int): Boolean {
        return isQMusicPlayAccepted(code)
    }
}
