/*
 * Nests the speech to picture request: Asr picks the recognition language, Picture carries
 * domestic Params or Overseas settings, and Parameter's Streamtrans gives the from and to
 * languages of a streamed translation.
 */
package com.daltenix.ctc.base

/** Speech to picture: the recognized speech becomes the prompt of a picture request. */
data class AiGcBody(
    val asr: Asr = Asr(),
    val picture: Picture = Picture(),
    val parameter: Parameter? = null,
    val tid: String = "",
) {
    data class Asr(
        val language: String = "",
    )

    data class Picture(
        val params: Params? = null,
        val overseas: Overseas? = null,
    )

    data class Params(
        val tag: String? = null,
        val style: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        val count: Int? = null,
        val translated: String? = null,
    )

    /**
     * Without caller values, one picture of 1024 by 1024 is asked for.
     */
    data class Overseas(
        val prompt: String = "",
        val imageCount: Int = 1,
        val width: Int = 1024,
        val height: Int = 1024,
    )

    data class Parameter(
        val streamtrans: Streamtrans? = null,
    )

    data class Streamtrans(
        val from: String? = null,
        val to: String? = null,
    )
}
