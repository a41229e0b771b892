/*
 * Exposes two business-specific abilities. Each is built once at construction from the same raw
 * connector, so both share one device link.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility

class B2bAbilityImpl(rawConnector: FcConnector) : B2b {

    override val hsdAbility: HsdAbility = FitcloudHsdAbility(rawConnector)

    override val ugreenAbility: UGreenAbility = UGreenAbilityImpl(rawConnector)
}
