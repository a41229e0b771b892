/*
 * Adapts the watch SDK's find feature to the WKFinderAbility interface using RxJava. Each command
 * calls the SDK's appFind module and checks its Boolean reply with a shared stateless Consumer
 * that throws WKOperationException on false. It then drops the value, so the caller only sees
 * completion or error. Incoming find events from three SDK streams are merged into one stream of
 * small integer codes. The checkers and mappers are private singletons reached through their
 * companion instances, so no objects are created per call.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.WmFind
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

internal class FinderAbilityImpl(private val rawSDK: SJUniWatch) : WKFinderAbility {

    /**
     * Sends a find request to the watch. A false reply from the SDK surfaces as a
     * WKOperationException in the returned Completable, and ignoreElement discards a true value.
     */
    override fun findWatch(): Completable {
        return rawSDK.wmApps.appFind
            .findWatch(WmFind(5, 3))
            .doOnSuccess(FindWatchResultCheck.instance)
            .ignoreElement()
    }

    /**
     * Tells the SDK to stop the phone search. Success and failure follow the same rule as
     * findWatch: a false reply becomes an error.
     */
    override fun foundPhone(): Completable {
        return rawSDK.wmApps.appFind
            .stopFindMobile()
            .doOnSuccess(FindPhoneResultCheck.instance)
            .ignoreElement()
    }

    /**
     * Merge forwards events from all three sources as they arrive, with no ordering between them.
     * Each source is reduced to a fixed code, so the event payload is discarded. An error from any
     * source ends the merged stream.
     */
    override fun observeFinderMessage(): Observable<Int> {
        return Observable.merge(
            rawSDK.wmApps.appFind.observeFindMobile.map(FindPhoneMessageMapper.instance),
            rawSDK.wmApps.appFind.observeStopFindMobile.map(StopFindPhoneMessageMapper.instance),
            rawSDK.wmApps.appFind.observeStopFindWatch.map(FoundWatchMessageMapper.instance),
        )
    }

    override fun stopFindWatch(): Completable {
        return rawSDK.wmApps.appFind
            .stopFindWatch()
            .doOnSuccess(StopFindWatchResultCheck.instance)
            .ignoreElement()
    }

    /**
     * Throwing inside doOnSuccess turns a false result into an onError of the Single, and
     * ignoreElement passes that error on to the Completable.
     */
    private class FindWatchResultCheck private constructor() : Consumer<Boolean> {

        companion object {
            val instance = FindWatchResultCheck()
        }

        override fun accept(t: Boolean) {
            if (!t) throw WKOperationException()
        }
    }

    private class FindPhoneResultCheck private constructor() : Consumer<Boolean> {

        companion object {
            val instance = FindPhoneResultCheck()
        }

        override fun accept(t: Boolean) {
            if (!t) throw WKOperationException()
        }
    }

    private class FindPhoneMessageMapper private constructor() : Function<WmFind, Int> {

        companion object {
            val instance = FindPhoneMessageMapper()
        }

        override fun apply(t: WmFind): Int {
            // find phone
            return 1
        }
    }

    /**
     * Takes Any because only the arrival of an event matters here, not its content.
     */
    private class StopFindPhoneMessageMapper private constructor() : Function<Any, Int> {

        companion object {
            val instance = StopFindPhoneMessageMapper()
        }

        override fun apply(t: Any): Int {
            // stop find phone
            return 2
        }
    }

    private class FoundWatchMessageMapper private constructor() : Function<Any, Int> {

        companion object {
            val instance = FoundWatchMessageMapper()
        }

        override fun apply(t: Any): Int {
            // found watch
            return 3
        }
    }

    private class StopFindWatchResultCheck private constructor() : Consumer<Boolean> {

        companion object {
            val instance = StopFindWatchResultCheck()
        }

        override fun accept(t: Boolean) {
            if (!t) throw WKOperationException()
        }
    }
}
