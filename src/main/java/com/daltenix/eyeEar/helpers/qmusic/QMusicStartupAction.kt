/*
 * Startup choices made from host foreground state and service connection.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal enum class QMusicStartupAction {
    START_PRIVACY_AND_VERIFY_WHEN_CONNECTED,
    START_AND_VERIFY,
    DEFER_UNTIL_FOREGROUND,
}
