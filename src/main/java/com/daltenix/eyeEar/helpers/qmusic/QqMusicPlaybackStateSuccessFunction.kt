/*
 * Treats only return code 0 as success for the playback-state query.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal object QqMusicPlaybackStateSuccessFunction : (Int) -> Boolean {
    // 返回码为 0 时视为成功。
    override fun invoke(code: Int): Boolean {
        return code == 0
    }
}
