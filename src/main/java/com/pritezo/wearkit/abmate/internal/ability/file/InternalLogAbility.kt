/*
 * Turns the file ability's log pull events into progress results for WKLogAbility, which always
 * reports support.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * The device's log, pulled over Wi-Fi by the file ability: its progress, then the saved file.
 */
internal class InternalLogAbility(
    private val fileAbility: InternalFileAbility,
) : WKLogAbility {

    override val compat: WKLogAbility.Compat = object : WKLogAbility.Compat {
        override val isSupport: Boolean
            get() = true
    }

    override fun pull(): Observable<ProgressResult<File>> {
        // Progress is capped at 99, so 100 is reported only together with the file by the Ready
        // event; for example, a Progress of 100 becomes 99. Any other event type emits nothing.
        return fileAbility.pullLogs().concatMap { event ->
            when (event) {
                is WKFileTransferEvent.Progress -> Observable.just(ProgressResult<File>(event.value.coerceAtMost(99)))
                is WKFileTransferEvent.Ready -> Observable.just(ProgressResult(100, event.info.file))
                else -> Observable.empty()
            }
        }
    }
}
