/*
 * Models the events of an AI chat session as subtypes of a sealed class, and lists as string
 * constants the intent names an OnIntent may carry. OnIntent lets a receiver report back whether
 * it handled the intent, through a listener that is told of each write to consumed.
 */
package com.pritezo.aikit.model

sealed class AiChatResult {

    interface OnIntentConsumedListener {
        fun onConsumed(consumed: Boolean)
    }

    data class OnText(val dialogId: Int, val isAsr: Boolean, val text: String?, val isComplete: Boolean) : AiChatResult()

    data class OnIntent(val requestId: String, val intent: String, val query: String? = null, val value: String? = null) : AiChatResult() {

        /**
         * Set this before writing consumed; a write made while it is null reaches no one.
         */
        var listener: OnIntentConsumedListener? = null

        /**
         * Each value set is forwarded to the listener; with none set it is only kept.
         */
        var consumed: Boolean = false
            set(value) {
                // The field is stored before the callback, so a listener that reads consumed sees
                // the new value.
                field = value
                listener?.onConsumed(value)
            }
    }

    class OnPhoto(val requestId: String, val filePath: String?) : AiChatResult()

    object OnTtsPlayComplete : AiChatResult()

    object OnChat: AiChatResult()

    /**
     * Compare OnIntent.intent against these constants rather than literals; INTENT_MUSIC_PRE holds
     * music.prev and INTENT_STOP_FIND_PHONE holds stop.phone.
     */
    companion object {
        const val INTENT_VOLUME_UP = "volume.up"
        const val INTENT_VOLUME_DOWN = "volume.down"
        const val INTENT_VOLUME_SET = "volume.set"

        const val INTENT_FIND_PHONE = "find.phone"
        const val INTENT_STOP_FIND_PHONE = "stop.phone"

        const val INTENT_PHOTO_START = "photo.start"
        const val INTENT_PHOTO_UNDERSTAND = "photo.understand"

        const val INTENT_START_RECORD = "recording.start"
        const val INTENT_STOP_RECORD = "recording.stop"

        const val INTENT_VIDEO_START = "video.start"
        const val INTENT_VIDEO_STOP = "video.stop"

        const val INTENT_MUSIC_PLAY = "music.play"
        const val INTENT_MUSIC_STOP = "music.stop"
        const val INTENT_MUSIC_NEXT = "music.next"
        const val INTENT_MUSIC_PRE = "music.prev"

        const val INTENT_DEVICE_SHUTDOWN = "device.shutdown"

        const val INTENT_QUERY_BATTERY = "device.battery"
        const val INTENT_LOCATION_QUERY = "location.query"
        const val INTENT_VOICE_CLONE = "voice.clone"
        const val INTENT_ROLE_SET = "role.set"

        const val INTENT_DIALOG_EXIT="dialog.exit"
    }

}
