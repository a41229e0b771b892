/*
 * Subscribes to the watch's messages as soon as it is built. Media key presses go to the key
 * helper, and music requests go to updatePlayBack. The active media session is found through the
 * notification listener service that the app hands in, so a lookup yields no controller until
 * setNotificationListenerService is given a service. The two constructor flags decide which kinds
 * of message take effect, and release ends the subscription and drops the service.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import com.pritezo.fitcloud.sdk.v2.features.FcMessageFeatureImpl
import com.pritezo.fitcloud.sdk.v2.features.builtin.media.MediaKeyHelper
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Answers the watch's media keys ([mediaControl]: play/pause, next, previous, volume, silent mode)
 * and tells it what music plays ([musicControl]): the state with 2/0x93 (1 playing) and the title
 * and artist with 2/0x94, each as a length and at most 64 UTF-8 bytes. The music is read from the
 * active media session, which needs the app's notification listener.
 */
internal class FcMediaFeature(
    private val application: Application,
    private val connector: FcConnectorImpl,
    messageFeature: FcMessageFeatureImpl,
    private val mediaControl: Boolean,
    private val musicControl: Boolean,
) : FcFeature {

    private val keyHelper = MediaKeyHelper(application)

    @Volatile
    private var listenerService: NotificationListenerService? = null

    /**
     * Subscribed in the constructor, so messages are handled from construction until release. An
     * error is only logged, and it ends this subscription.
     */
    private val messageDisposable: Disposable = messageFeature.observerMessage().subscribe({ message ->
        when (message.type) {
            // Only play/pause uses the session's controller, which is null when no service is set
            // or no session is active.
            FcMessageType.MEDIA_PLAY_PAUSE -> if (mediaControl) keyHelper.togglePlayback(activeController())
            FcMessageType.MEDIA_NEXT -> if (mediaControl) keyHelper.skipToNext()
            FcMessageType.MEDIA_PREVIOUS -> if (mediaControl) keyHelper.skipToPrevious()
            FcMessageType.MEDIA_VOLUME_UP -> if (mediaControl) keyHelper.increaseVolume()
            FcMessageType.MEDIA_VOLUME_DOWN -> if (mediaControl) keyHelper.decreaseVolume()
            FcMessageType.MEDIA_SILENT_MODE -> if (mediaControl) keyHelper.enterSilentMode()
            // These requests are answered whatever mediaControl is, because updatePlayBack checks
            // musicControl itself.
            FcMessageType.MUSIC_STATE, FcMessageType.MUSIC_INFO -> updatePlayBack()
        }
    }, { Timber.tag(MediaKeyHelper.TAG).w(it) })

    fun exitSilentMode() {
        keyHelper.exitSilentMode()
    }

    fun setNotificationListenerService(service: NotificationListenerService?) {
        listenerService = service
    }

    /**
     * Takes the first active session. A SecurityException, as when the listener lacks access, is
     * logged and gives null.
     */
    private fun activeController(): MediaController? {
        val service = listenerService ?: return null
        return try {
            val manager = application.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            manager.getActiveSessions(ComponentName(service, service.javaClass)).firstOrNull()
        } catch (e: SecurityException) {
            Timber.tag(MediaKeyHelper.TAG).w(e)
            null
        }
    }

    /** Sends the state, title and artist of the music playing now. */
    fun updatePlayBack() {
        if (!musicControl) return
        val controller = activeController()
        // With no controller or no playback state, playing is false and the watch gets state 0.
        val playing = controller?.playbackState?.state == PlaybackState.STATE_PLAYING
        val metadata = controller?.metadata
        val title = ScheduleEncoder.encodeText(metadata?.getString(MediaMetadata.METADATA_KEY_TITLE), TEXT_MAX_BYTES)
        val artist = ScheduleEncoder.encodeText(metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST), TEXT_MAX_BYTES)
        // The state is sent first, and andThen sends the info only after that send completes. For
        // example, title "Hi" gives 02 'H' 'i', followed by the artist's length and bytes.
        // onErrorComplete drops any send error.
        connector.sendNoResponse(FcProtocolPacket(2, 0x93.toByte(), byteArrayOf(if (playing) 1 else 0)))
            .andThen(
                connector.sendNoResponse(
                    FcProtocolPacket(2, 0x94.toByte(), byteArrayOf(title.size.toByte()) + title + byteArrayOf(artist.size.toByte()) + artist)
                )
            )
            .onErrorComplete()
            .subscribe()
    }

    /**
     * After this, no watch message is handled, and updatePlayBack finds no controller.
     */
    override fun release() {
        messageDisposable.dispose()
        listenerService = null
    }

    private companion object {
        const val TEXT_MAX_BYTES = 64
    }
}
