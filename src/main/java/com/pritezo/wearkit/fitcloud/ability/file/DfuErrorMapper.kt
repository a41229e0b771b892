/*
 * Rx error function that hands each Throwable to DfuUpgrader.mapDfuError and returns whatever that
 * call produces.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.wearkit.fitcloud.util.DfuUpgrader
import io.reactivex.rxjava3.functions.Function

internal object DfuErrorMapper : Function<Throwable, Throwable> {
    override fun apply(it: Throwable): Throwable {
        return DfuUpgrader.mapDfuError(it)
    }
}
