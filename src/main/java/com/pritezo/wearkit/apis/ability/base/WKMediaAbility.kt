/*
 * Streams media messages from the device and sends the device the phone's playback state (status,
 * position, speed) and its track title, artist and volume.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.message.WKMediaMessage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKMediaAbility {
    fun observeMediaMessage(): Observable<WKMediaMessage>
    fun setMusicState(musicStatus: Int, position: Long, speed: Float): Completable
    fun setMusicInfo(title: String, artist: String, volume: Long): Completable
}
