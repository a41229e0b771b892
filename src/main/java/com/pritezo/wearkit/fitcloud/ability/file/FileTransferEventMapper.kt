/*
 * Rx function that converts each FcFileTransferEvent into a WKFileTransferEvent by delegating to
 * FileTransferMapper.mapTransferEvent.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.functions.Function

internal object FileTransferEventMapper : Function<FcFileTransferEvent, WKFileTransferEvent> {
    override fun apply(t: FcFileTransferEvent): WKFileTransferEvent {
        return toTransferEvent(t)
    }

    private fun toTransferEvent(it: FcFileTransferEvent): WKFileTransferEvent {
        return FileTransferMapper.mapTransferEvent(it)
    }
}
