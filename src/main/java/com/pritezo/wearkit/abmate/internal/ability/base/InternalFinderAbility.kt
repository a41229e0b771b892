package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * Makes the earphone ring (finder request 1) or stop (0), and hands on the device's finder
 * messages. The earphone does not look for the phone, so there is nothing to answer.
 */
internal class InternalFinderAbility(
    private val connector: InternalConnector,
) : WKFinderAbility {

    override fun findWatch(): Completable = connector.abMateManager.finderRequest(1)

    override fun stopFindWatch(): Completable = connector.abMateManager.finderRequest(0)

    override fun foundPhone(): Completable = Completable.error(WKUnsupportedException())

    override fun observeFinderMessage(): Observable<Int> = connector.commManager.finderMessage.hide()
}
