package com.pritezo.wearkit.apis.ability.b2b

/**
 * The abilities made for business customers, one per customer.
 */
interface B2b {
    val hsdAbility: HsdAbility
    val titanAbility: TitanAbility
    val ugreenAbility: UGreenAbility
}
