/*
 * Converts each Throwable from the P2P join with toFileTransferException.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import io.reactivex.rxjava3.functions.Function

internal object P2pErrorMapper : Function<Throwable, Throwable> {
    override fun apply(it: Throwable): Throwable = it.toFileTransferException()
}
