/*
 * Whether UI work runs immediately or waits for the host foreground.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal enum class QMusicUiDispatch {
    RUN_NOW,
    DEFER,
}
