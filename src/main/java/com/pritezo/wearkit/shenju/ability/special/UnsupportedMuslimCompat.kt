package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility

/**
 * All three flags are false, matching the errors from UnsupportedMuslimAbility.
 */
class UnsupportedMuslimCompat : WKMuslimAbility.Compat {

    override val isSupportPrayer: Boolean
        get() = false

    override val isSupportHijri: Boolean
        get() = false

    override val isSupportQibla: Boolean
        get() = false
}
