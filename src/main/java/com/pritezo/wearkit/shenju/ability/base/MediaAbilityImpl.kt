/*
 * Connects the watch SDK's music-control module to the WKMediaAbility interface. Control events
 * from the watch pass through MusicControlMessageMapper, which turns each SDK control type into
 * one or more WKMediaMessage values that flatMap splices into a single output stream. Track
 * details go the other way through sendMusicInfo, which builds a WmMusicInfo, sends it and turns a
 * false reply into WKOperationException. Playback state is accepted but not forwarded to the SDK.
 */
package com.pritezo.wearkit.shenju.ability.base

import android.view.KeyEvent
import com.base.sdk.entity.apps.WmMusicControlType
import com.base.sdk.entity.apps.WmMusicInfo
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.message.WKMediaMessage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

internal class MediaAbilityImpl(private val rawSDK: SJUniWatch) : WKMediaAbility {

    override fun observeMediaMessage(): Observable<WKMediaMessage> {
        return rawSDK.wmApps.appMusicControl.observableMusicControl
            .flatMap(MusicControlMessageMapper.instance)
    }

    override fun setMusicInfo(title: String, artist: String, duration: Long): Completable {
        return sendMusicInfo(title, artist, duration)
    }

    /**
     * Completes at once for any arguments; no SDK call is made.
     */
    override fun setMusicState(state: Int, position: Long, speed: Float): Completable {
        return Completable.complete()
    }

    private fun sendMusicInfo(title: String, artist: String, duration: Long): Completable {
        // Only artist, title and duration are filled, and the other fields are passed as empty
        // strings or zeros. duration.toInt() keeps the low 32 bits, so a Long beyond Int range
        // wraps instead of failing.
        val info = WmMusicInfo("", "", 0, 0, 0, 0, 0, artist, "", title, duration.toInt())
        // firstOrError takes only the first reply and then unsubscribes. If the SDK stream
        // completes without emitting, the Completable fails with NoSuchElementException.
        return rawSDK.wmApps.appMusicControl
            .syncMusicInfo(info)
            .firstOrError()
            .doOnSuccess(SendMusicInfoResultCheck.instance)
            .ignoreElement()
    }

    /**
     * This class is public, unlike the other helpers, but its private constructor still limits it
     * to the single companion instance.
     */
    class MusicControlMessageMapper private constructor() :
        Function<WmMusicControlType, ObservableSource<out WKMediaMessage>> {

        companion object {
            val instance = MusicControlMessageMapper()
        }

        /**
         * A MUSIC_REQUEST expands to two messages, Others(1) then Others(2), emitted in that
         * order. Every other type yields exactly one message: an Android KeyEvent key code, or
         * Others(0) for types not listed.
         */
        override fun apply(t: WmMusicControlType): ObservableSource<out WKMediaMessage> {
            return if (t == WmMusicControlType.MUSIC_REQUEST) {
                Observable.just(
                    WKMediaMessage.Others(1),
                    WKMediaMessage.Others(2)
                )
            } else {
                Observable.just(
                    when (t) {
                        WmMusicControlType.PREV_SONG -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                        WmMusicControlType.NEXT_SONG -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_NEXT)
                        WmMusicControlType.PLAY -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PLAY)
                        WmMusicControlType.PAUSE -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE)
                        WmMusicControlType.PLAY_PAUSE -> WKMediaMessage.KeyCode(
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        )
                        WmMusicControlType.VOLUME_UP -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_UP)
                        WmMusicControlType.VOLUME_DOWN -> WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_DOWN)
                        else -> WKMediaMessage.Others(0)
                    }
                )
            }
        }
    }

    /**
     * Follows the same false-to-error rule as the other result checks: throwing inside doOnSuccess
     * becomes an onError, which ignoreElement forwards.
     */
    private class SendMusicInfoResultCheck private constructor() : Consumer<Boolean> {

        companion object {
            val instance = SendMusicInfoResultCheck()
        }

        override fun accept(t: Boolean) {
            if (!t) throw WKOperationException()
        }
    }
}
