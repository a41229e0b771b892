/*
 * One numbered text value of a taxi state, with its maxBytes figure.
 */
package com.pritezo.fitcloud.sdk.v2.model.special.taxi

data class FcTaxiItem(
    val type: Int,
    val content: String,
    val maxBytes: Int,
)
