/*
 * Gives sport state over the connector: pushed values come from the shared message stream through
 * a filter and mapper, and requestSportState runs a one-off exchange for the current value.
 * Support depends only on the device project.
 */
package com.pritezo.fitcloud.sdk.internal.ability.data

import com.pritezo.fitcloud.sdk.apis.ability.data.FcSportAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcSingleResponseOperation
import com.pritezo.fitcloud.sdk.internal.executeSingleResponse
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class SportAbilityImpl(
    private val connector: FcConnectorImpl
) : FcSportAbility {

    override fun isSupportSportState(): Boolean {
        // An exact string match; any other project reports no support.
        return connector.featureConfig.deviceInfo.project == "000000008004"
    }

    override fun observeSportState(): Observable<Pair<Int, Int?>> {
        return connector.messageSubject.filter(
            SportStateFilter
        ).map(
            SportStateMapper
        )
    }

    override fun requestSportState(): Single<Pair<Int, Int?>> {
        // Builds the operation from packets 0x02/0xE9 and 0x02/0xEA. SportStateResponseMapper
        // turns the single result into (sport mode, data length), widened to Pair<Int, Int?>.
        return connector.executeSingleResponse(
            FcSingleResponseOperation(
                FcProtocolPacket(
                    0x02.toByte(),
                    0xE9.toByte(),
                ),
                FcProtocolPacket(
                    0x02.toByte(),
                    0xEA.toByte(),
                )
            )
        ).map<Pair<Int, Int?>>(SportStateResponseMapper)
    }
}
