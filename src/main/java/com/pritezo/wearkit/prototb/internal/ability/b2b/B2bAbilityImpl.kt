package com.pritezo.wearkit.prototb.internal.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.prototb.internal.PbConnector

/**
 * Both abilities are built once here and share the same connector.
 */
internal class B2bAbilityImpl(connector: PbConnector) : B2b {
    override val hsdAbility: HsdAbility = HsdAbilityPbImpl(connector)
    override val titanAbility: TitanAbility = TitanAbilityImpl(connector)
}
