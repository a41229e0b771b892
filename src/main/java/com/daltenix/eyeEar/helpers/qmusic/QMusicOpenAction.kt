/*
 * Outcomes that resolveQMusicOpenAction derives from an SDK result code.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal enum class QMusicOpenAction {
    SUCCESS,
    VERIFY_CALLER,
    LOGIN,
    AUTHORIZE_PRIVACY,
    WAIT_FOR_PRIVACY,
    FAIL,
}
