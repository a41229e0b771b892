/*
 * Reports that world clocks are not supported and that zero clocks are allowed.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility

class UnsupportedWorldClockCompat : WKWorldClockAbility.Compat {

    override val isSupport: Boolean
        get() = false

    override val worldClockMaxNumber: Int
        get() = 0
}
