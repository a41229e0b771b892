/*
 * Adapts MltAsrBackend to CtHelper for real-time speech recognition over two separate paths:
 * domestic, which takes an AsrLanguage and reports ready, result and close through lambdas, and
 * overseas, which takes a language string and reports results only. Audio is pushed through write,
 * which hands the bytes to MltAsrWriter together with the path flag.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.AsrLanguage
import com.daltenix.ctc.base.AsrModel
import com.daltenix.ctc.base.AsrSilkyModel
import com.daltenix.ctc.interfaces.IRealTimeCall

/**
 * 通过 CtHelper 启停实时 ASR，分国内与国外两条链路。
 */
internal class CtMltAsrBackend : MltAsrBackend {

    override fun startDomestic(
        language: AsrLanguage,
        onReady: () -> Unit,
        onResult: (String) -> Unit,
        onClose: () -> Unit
    ) {
        val helper = CtHelper.get()
        helper.setAsrModel(AsrModel(language))
        // Wraps the three lambdas in an IRealTimeCall; the helper passed to onReady is dropped.
        helper.startRealTimeAsr(object : IRealTimeCall {
            override fun onReady(helper: CtHelper) = onReady()
            override fun onResult(data: String) = onResult(data)
            override fun onClose() = onClose()
        })
    }

    override fun stopDomestic() {
        CtHelper.get().stopRealTimeAsr()
    }

    override fun startOverseas(language: String, onResult: (String) -> Unit) {
        CtHelper.get().startInternalAsrOverseas(AsrSilkyModel(language), onResult)
    }

    override fun stopOverseas() {
        CtHelper.get().stopInternalAsrOverseas()
    }

    override fun write(isDomestic: Boolean, bytes: ByteArray, finish: Boolean) {
        MltAsrWriter.write(isDomestic, bytes, finish)
    }
}
