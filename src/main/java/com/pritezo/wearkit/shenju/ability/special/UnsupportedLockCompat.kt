package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKLockAbility

/**
 * Reports that neither screen nor game lock is supported.
 */
class UnsupportedLockCompat : WKLockAbility.Compat {

    override val isSupportScreenLock: Boolean
        get() = false

    override val passwordLength: Int
        get() = 6

    override val isSupportGameLock: Boolean
        get() = false
}
