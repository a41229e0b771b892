/*
 * Routes media calls to the delegate held in ProxyWearKit's proxySubject. Media messages are
 * observed across delegate changes through switchMap, and both setters return the Completable of
 * the delegate that is current when they are called.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.model.message.WKMediaMessage
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class MediaAbilityProxy(private val kitManager: ProxyWearKit) :
    WKMediaAbility {

    override fun observeMediaMessage(): Observable<WKMediaMessage> =
        kitManager.proxySubject.switchMap { it.mediaAbility.observeMediaMessage() }

    override fun setMusicState(musicStatus: Int, position: Long, speed: Float): Completable =
        kitManager.proxySubject.value!!.mediaAbility.setMusicState(musicStatus, position, speed)

    override fun setMusicInfo(title: String, artist: String, volume: Long): Completable =
        kitManager.proxySubject.value!!.mediaAbility.setMusicInfo(title, artist, volume)

}
