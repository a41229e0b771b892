/*
 * Tells callers that business cards are not supported.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility

class UnsupportedBusinessCardCompat : WKBusinessCardAbility.Compat {

    override val isSupport: Boolean
        get() = false
}
