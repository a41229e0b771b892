/*
 * Tells callers that payment codes are not supported.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility

class UnsupportedPaymentCodeCompat : WKPaymentCodeAbility.Compat {

    override fun isSupport(): Boolean = false
}
