/*
 * Rx error function that passes any Throwable from setting the Opus bitrate to
 * FileTransferMapper.mapException.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import io.reactivex.rxjava3.functions.Function

internal object OpusBitrateErrorMapper : Function<Throwable, Throwable> {
    override fun apply(it: Throwable): Throwable {
        return FileTransferMapper.mapException(it)
    }
}
