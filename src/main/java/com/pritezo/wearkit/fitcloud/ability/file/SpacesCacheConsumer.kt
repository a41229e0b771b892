/*
 * Rx success callback that stores fetched game spaces on a GameUIAbilityImpl, together with the
 * connector's current connectionId. Its cache check relies on both values.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import io.reactivex.rxjava3.functions.Consumer

internal class SpacesCacheConsumer(private val ability: GameUIAbilityImpl) : Consumer<List<FcGameSpace>> {

    override fun accept(spaces: List<FcGameSpace>) {
        ability.cachedSpaces = spaces
        ability.cachedConnectionId = ability.rawSDK.connector.connectionId
    }
}
