/*
 * Supplies a new Decoder each time this zero-argument function is invoked.
 */
package com.daltenix.tts

import com.daltenix.ctc.helper.resultUtils.Decoder

object DecoderProvider : () -> Decoder {
    override fun invoke(): Decoder = Decoder()
}
