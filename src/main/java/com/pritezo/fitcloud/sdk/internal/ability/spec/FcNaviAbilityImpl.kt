package com.pritezo.fitcloud.sdk.internal.ability.spec

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Ends the navigation on the phone's side when the watch closes it: the watch's exit is answered
 * with 2/0x8C so that it stops asking for the route.
 */
internal class FcNaviAbilityImpl(private val connector: FcConnectorImpl) {

    private val exitSubscription: Disposable = connector.observeMessages()
        .filter { it.type == FcMessageType.EXIT_NAVI }
        .flatMapCompletable { connector.sendNoResponse(FcProtocolPacket(2, 0x8C.toByte())).onErrorComplete() }
        .subscribe({}, { Timber.w(it) })

    fun release() {
        exitSubscription.dispose()
    }
}
