/*
 * Forwards edited menstruation records for the previous and current month to the connector's
 * settings feature, as one fire-and-forget send.
 */
package com.pritezo.fitcloud.sdk.internal.ability.spec

import com.pritezo.fitcloud.sdk.apis.ability.spec.FcMenstruation
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcWomenHealthAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl

internal class WomenHealthAbilityImpl(private val connector: FcConnectorImpl) : FcWomenHealthAbility {

    override fun setEditMenstruation(
        lastMonth: List<FcMenstruation>,
        currentMonth: List<FcMenstruation>
    ) {
        // onErrorComplete turns a failed send into completion, so the caller gets neither a result
        // nor an error.
        connector.settingsFeature.sendWomenHealth(lastMonth, currentMonth)
            .onErrorComplete()
            .subscribe()
    }

    fun clear() {
        // Nothing to release.
    }

}
