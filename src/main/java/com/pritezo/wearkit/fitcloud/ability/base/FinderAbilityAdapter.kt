/*
 * Forwards find-watch and find-phone commands to the connector's message feature. Watch messages
 * of types 1 to 3 map to the same ints, and all other types map to 0.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class FinderAbilityAdapter(connector: FcConnector) : WKFinderAbility {
    private val connector: FcConnector = connector

    override fun findWatch(): Completable {
        return connector.messageFeature().findDevice()
    }

    override fun stopFindWatch(): Completable {
        return connector.messageFeature().stopFindDevice()
    }

    /**
     * 手机被找到之后调用该方法, 停止查找手机
     */
    override fun foundPhone(): Completable {
        return connector.messageFeature().stopFindPhone()
    }

    override fun observeFinderMessage(): Observable<Int> {
        return connector.messageFeature().observerMessage()
            .map {
                // A type 1 message first sends a reply to the watch, fire-and-forget with errors
                // swallowed. This runs for each such message on each subscription, so two
                // subscribers send two replies.
                when(it.type) {
                    1 -> {
                        // 收到该消息时先回复手表
                        connector.messageFeature().replayFindPhone()
                            .onErrorComplete()
                            .subscribe()
                        1
                    }
                    2 -> 2
                    3 -> 3
                    else -> 0
                }
            }

    }


}
