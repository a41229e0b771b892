package com.pritezo.wearkit.apis.model.message

/** What the device asks of the phone's media player. */
sealed class WKMediaMessage {
    /** Press the media key [keyCode] (an android.view.KeyEvent key code). */
    data class KeyCode(val keyCode: Int) : WKMediaMessage()

    /** Set the phone's media volume to [volume] (a stream volume step). */
    data class SetVolume(val volume: Int) : WKMediaMessage()

    data class SetSilentMode(val isSilent: Boolean) : WKMediaMessage()

    /** A kit's own message [type]. */
    data class Others(val type: Int) : WKMediaMessage()
}
