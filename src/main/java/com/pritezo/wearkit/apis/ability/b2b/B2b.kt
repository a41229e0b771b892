package com.pritezo.wearkit.apis.ability.b2b

import com.pritezo.wearkit.apis.internal.ability.DefaultTitanAbility
import com.pritezo.wearkit.apis.internal.ability.DefaultUGreenAbility

/**
 * The abilities made for business customers, one per customer.
 */
interface B2b {
    val hsdAbility: HsdAbility
    /** Unsupported unless the kit has it. */
    val titanAbility: TitanAbility get() = DefaultTitanAbility()
    /** Unsupported unless the kit has it. */
    val ugreenAbility: UGreenAbility get() = DefaultUGreenAbility()
}
