/*
 * Answers false to every prayer, Hijri and Qibla support check.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility

class UnsupportedMuslimCompat : WKMuslimAbility.Compat {

    override fun isSupportPrayer(): Boolean = false

    override fun isSupportHijri(): Boolean = false

    override fun isSupportQibla(): Boolean = false
}
