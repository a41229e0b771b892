/*
 * UI steps, of which resolveQMusicUiAction produces only VERIFY_CALLER and LOGIN.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal enum class QMusicUiAction {
    AUTHORIZE_PRIVACY,
    VERIFY_CALLER,
    LOGIN,
}
