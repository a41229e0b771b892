/*
 * Groups the three b2b ability proxies behind the B2b interface. Each proxy is built once here
 * around the same kitManager and looks up the current kit on every call.
 */
package com.pritezo.wearkit.core.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.core.ProxyWearKit

internal class B2bAbilityHub(kitManager: ProxyWearKit) : B2b {

    override val hsdAbility: HsdAbility = HsdAbilityProxy(kitManager)

    override val titanAbility: TitanAbility = TitanAbilityProxy(kitManager)

    override val ugreenAbility: UGreenAbility = UGreenAbilityProxy(kitManager)
}
