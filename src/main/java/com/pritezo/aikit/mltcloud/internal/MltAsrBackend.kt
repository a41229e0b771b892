/*
 * Abstracts the recognition vendor: domestic and overseas sessions start and stop separately,
 * while audio for either goes through one write call.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.base.AsrLanguage

internal interface MltAsrBackend {
    fun startDomestic(
        language: AsrLanguage,
        onReady: () -> Unit,
        onResult: (String) -> Unit,
        onClose: () -> Unit,
    )

    fun startOverseas(
        language: String,
        onResult: (String) -> Unit,
    )

    fun write(
        isDomestic: Boolean,
        bytes: ByteArray,
        finish: Boolean,
    )

    fun stopDomestic()

    fun stopOverseas()
}
